/*
 * Abstract FrameLayout base shared by the loading, error and ready panels of an airing's details.
 * Each subclass forwards the four standard view constructors and implements two hooks: one turns
 * its actions on or off, the other attaches a GuideAiringDetailsVM.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airingdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.raltania.tablo.viewmodel.leanback.guide.airingdetails.GuideAiringDetailsVM;

public abstract class GuideAiringDetailsContentView extends FrameLayout {

    public GuideAiringDetailsContentView(Context context) {
        super(context);
    }

    public GuideAiringDetailsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideAiringDetailsContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GuideAiringDetailsContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Subclasses use this either to make their controls focusable or to show and hide them.
     */
    public abstract void setActionsVisible(boolean actionsVisible);

    public abstract void bindAiringDetailsViewModel(GuideAiringDetailsVM viewModel);
}
