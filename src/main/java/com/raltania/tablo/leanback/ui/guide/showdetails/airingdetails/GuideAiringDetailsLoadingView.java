/*
 * Placeholder shown while an airing's details load. It inflates a layout holding a spinner and
 * lets setActionsVisible change only whether that spinner can take focus.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airingdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.viewmodel.leanback.guide.airingdetails.GuideAiringDetailsVM;

public final class GuideAiringDetailsLoadingView extends GuideAiringDetailsContentView {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_guide_show_details_airing_details_loading;

    private ProgressBar mSpinner;

    public GuideAiringDetailsLoadingView(Context context) {
        super(context);
        init();
    }

    public GuideAiringDetailsLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GuideAiringDetailsLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GuideAiringDetailsLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        mSpinner = findViewById(R.id.spinner);
    }

    @Override
    public void setActionsVisible(boolean actionsVisible) {
        // With actions visible the spinner becomes focusable, which gives D-pad navigation a
        // target in this panel while loading; with actions hidden, focus passes it by.
        mSpinner.setFocusable(actionsVisible);
        mSpinner.setFocusableInTouchMode(actionsVisible);
    }

    /**
     * Binding does nothing here; nothing in this view reads view-model data.
     */
    @Override
    public void bindAiringDetailsViewModel(GuideAiringDetailsVM viewModel) {

    }
}
