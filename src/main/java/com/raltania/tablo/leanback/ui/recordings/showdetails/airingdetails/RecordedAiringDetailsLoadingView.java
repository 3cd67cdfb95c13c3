/*
 * Shows a loading layout: each constructor inflates it into this FrameLayout and makes the
 * container focusable. The view has no state or methods beyond construction.
 */
package com.raltania.tablo.leanback.ui.recordings.showdetails.airingdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.raltania.tablo.leanback.R;

public final class RecordedAiringDetailsLoadingView extends FrameLayout {
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_recorded_show_details_airing_details_loading;

    public RecordedAiringDetailsLoadingView(Context context) {
        super(context);
        init();
    }

    public RecordedAiringDetailsLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordedAiringDetailsLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RecordedAiringDetailsLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        // Focusable on the container itself, so this view can receive focus while it is shown
        // whatever the inflated layout contains.
        setFocusable(true);
    }
}
