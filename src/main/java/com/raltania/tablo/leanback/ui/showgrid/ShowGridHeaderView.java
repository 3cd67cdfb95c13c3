/*
 * A frame layout that inflates the show grid header layout into itself and passes a list of crumb
 * strings on to the breadcrumb view inside that layout.
 */
package com.raltania.tablo.leanback.ui.showgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.BreadcrumbView;

import java.util.List;

public class ShowGridHeaderView extends FrameLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_show_grid_view_header_view;

    private BreadcrumbView mTitleBreadcrumb;

    public ShowGridHeaderView(Context context) {
        super(context);
        init();
    }

    public ShowGridHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowGridHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ShowGridHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor calls this, so the breadcrumb reference is set before setCrumbs can run.
     * Inflating with this as the root attaches the layout's views directly to this frame.
     */
    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        mTitleBreadcrumb = findViewById(R.id.breadcrumb);
    }

    /**
     * Forwards the list unchanged, so how the crumbs are shown is up to the breadcrumb view.
     */
    public void setCrumbs(List<String> crumbs) {
        mTitleBreadcrumb.setCrumbs(crumbs);
    }

}
