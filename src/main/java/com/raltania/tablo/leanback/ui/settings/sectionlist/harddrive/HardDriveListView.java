/*
 * A vertical list that shows one HardDriveSection per drive and never takes focus. init creates
 * the layout configuration before delegating to super.init, and onCreateLayout hands that
 * configuration to the layout while onCreateAdapter builds the adapter from the view's context.
 * onSizeChanged pushes the view's new width into the shared configuration, so rows laid out
 * afterwards fill the list's width.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.harddrive;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.MainThread;

import com.raltania.tablo.leanback.ui.widgets.list.VerticalListView;
import com.raltania.tablo.model.objects.server.Drive;
import com.raltania.tablo.ui.collection.CollectionViewAdapter;
import com.raltania.tablo.ui.collection.layout.CollectionViewLayout;

public class HardDriveListView extends VerticalListView<Drive, Void, Void> {

    private HardDriveListAdapter mAdapter;
    private HardDriveListLayout mLayout;
    private HardDriveListLayout.Configuration mConfiguration;

    public HardDriveListView(Context context) {

        super(context);
        init();
    }

    public HardDriveListView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public HardDriveListView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HardDriveListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void init() {
        // Rows may draw beyond the list's own bounds and padding without being clipped.
        setClipChildren(false);
        setClipToPadding(false);

        // The list never takes focus, neither in key nor in touch mode.
        setFocusable(false);
        setFocusableInTouchMode(false);

        // Must exist before the layout is requested, since onCreateLayout passes this object to
        // the layout; a later creation would hand the layout null.
        mConfiguration = new HardDriveListLayout.Configuration(getContext());
        setAllowsOverscrolling(false);

        setAdjustZIndexOnLayout(false);

        super.init();
    }

    @Override
    @MainThread
    protected CollectionViewLayout<Drive, Void, Void> onCreateLayout() {
        mLayout = new HardDriveListLayout(this, mConfiguration);
        return mLayout;
    }

    @Override
    @MainThread
    protected CollectionViewAdapter<Drive, Void, Void> onCreateAdapter() {
        mAdapter = new HardDriveListAdapter(getContext());
        return mAdapter;
    }

    @Override
    @MainThread
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Each row spans the full new width w; the layout reads this value from the shared
        // configuration.
        int lineItemWidth = w;
        mConfiguration.setItemWidth(lineItemWidth);
    }
}
