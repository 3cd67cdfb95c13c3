/*
 * Template base for creating and binding the four view kinds of the schedule grid: gutter, header,
 * content and details. Public create methods delegate to abstract onCreate hooks. The gutter,
 * header and content bind methods run the subclass hook and then mark the ViewAttributes as bound,
 * while unbind only clears that flag.
 */
package com.raltania.tablo.leanback.ui.livetv.schedule;

import com.raltania.tablo.ui.collection.layout.ViewAttributes;
import com.raltania.tablo.ui.common.ViewHolder;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.TimeSpan;

import java.util.Date;

public abstract class ScheduleViewAdapter {

    public ViewHolder createGutterView() {
        return onCreateGutterView();
    }

    public ViewHolder createHeaderView() {
        return onCreateHeaderView();
    }

    public ViewHolder createContentView() {
        return onCreateContentView();
    }

    public ViewHolder createDetailsView() {
        return onCreateDetailsView();
    }

    public void bindGutterView(ViewHolder holder, ViewAttributes viewAttributes,
            ChannelData channelData) {
        onBindGutterView(holder, viewAttributes, channelData);

        // The flag is set only after the hook returns, so if the hook throws, the attributes stay
        // unbound.
        viewAttributes.setBoundToView(true);
    }

    public void bindHeaderView(ViewHolder holder, ViewAttributes viewAttributes,
            Date date) {
        onBindHeaderView(holder, viewAttributes, date);

        viewAttributes.setBoundToView(true);
    }

    public void bindContentView(ViewHolder holder, ViewAttributes viewAttributes,
            TimeSpan timeSpanData) {
        onBindContentView(holder, viewAttributes, timeSpanData);

        viewAttributes.setBoundToView(true);
    }

    public void bindDetailsView(ViewHolder holder, ViewAttributes viewAttributes,
            TimeSpan timeSpanData) {
        // Unlike the other three bind methods, this one never sets the bound flag, so details
        // views do not change the ViewAttributes bound state.
        onBindDetailsView(holder, viewAttributes, timeSpanData);
    }

    /**
     * The holder is not used here. A subclass that overrides this method to release the holder
     * must still call super, or the attributes stay marked as bound.
     */
    public void unbind(ViewAttributes viewAttributes, ViewHolder holder) {
        viewAttributes.setBoundToView(false);
    }

    protected abstract ViewHolder onCreateGutterView();

    protected abstract ViewHolder onCreateHeaderView();

    protected abstract ViewHolder onCreateContentView();

    protected abstract ViewHolder onCreateDetailsView();

    protected abstract void onBindGutterView(ViewHolder holder,
            ViewAttributes viewAttributes, ChannelData channelData);

    protected abstract void onBindHeaderView(ViewHolder holder,
            ViewAttributes viewAttributes, Date dateData);

    protected abstract void onBindContentView(ViewHolder holder,
            ViewAttributes viewAttributes, TimeSpan timeSpanData);

    protected abstract void onBindDetailsView(ViewHolder holder,
            ViewAttributes viewAttributes, TimeSpan timeSpanData);

}
