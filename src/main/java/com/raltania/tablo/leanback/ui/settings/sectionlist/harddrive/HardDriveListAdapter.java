/*
 * Builds and binds the rows of the hard drive list: each content row is a HardDriveSection, and
 * binding turns a Drive into a HardDriveDetailedInfo that the section then renders. Gutter and
 * header views are never created (the factories return null), and their bind methods do nothing.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.harddrive;

import android.content.Context;

import com.raltania.tablo.model.objects.server.Drive;
import com.raltania.tablo.ui.collection.CollectionViewAdapter;
import com.raltania.tablo.ui.collection.layout.ViewAttributes;
import com.raltania.tablo.ui.common.ViewHolder;

public class HardDriveListAdapter extends CollectionViewAdapter<Drive, Void, Void> {

    private Context mContext;

    public HardDriveListAdapter(Context context) {
        mContext = context;
    }

    @Override
    protected ViewHolder onCreateContentView() {
        HardDriveSection section = new HardDriveSection(mContext);
        return new ViewHolder(section);
    }

    @Override
    protected ViewHolder onCreateGutterView() {
        return null;
    }

    @Override
    protected ViewHolder onCreateHeaderView() {
        return null;
    }

    @Override
    protected void onBindContentView(ViewHolder holder, ViewAttributes attributes, Drive drive) {
        // The cast holds because onCreateContentView always wraps a HardDriveSection in the
        // holder.
        final HardDriveSection section = (HardDriveSection) holder.getView();
        // A fresh detailed info is derived on every bind, so state and usage are recomputed from
        // the current Drive whenever a row is reused.
        final HardDriveDetailedInfo detailedInfo = new HardDriveDetailedInfo(drive);
        section.applyDriveInfo(detailedInfo);
    }

    @Override
    protected void onBindGutterView(ViewHolder holder, ViewAttributes attributes, Void aVoid) {
        // Do nothing.
    }

    @Override
    protected void onBindHeaderView(ViewHolder holder, ViewAttributes attributes, Void aVoid) {
        // Do nothing.
    }
}
