package com.raltania.tablo.leanback.ui.menu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.util.ViewUtil;

import java.util.List;

/**
 * A {@link View} that serves as the implementation of the
 * {@link MenuFragmentLeanback}'s view.
 *
 * This view is part of a spatial navigation system. In a nutshell, we do the following to make the
 * D-Pad driven UI feel intuitive:
 *
 *  * Implement a custom version of {@link #focusSearch(View, int)} that performs user
 *  interface sensitive focus searches. In particular, we do the following:
 *
 *      * Users can select the `LEFT` arrow from the content in order to display the {@link MenuOptionsView}.
 *
 *      * Users can select the `RIGHT` arrow from the menu in order to move to the content.
 *
 *  * We override {@link #onRequestFocusInDescendants(int, Rect)} to give prioritization to the correct
 *  child view based on the current {@link MenuState}.
 *
 *      * If the {@link #mMenuState} is {@link MenuState#VISIBLE}, then the {@link MenuOptionsView} will
 *      request focus if instructed to do so.
 *
 *      * If the {@link #mMenuState} is {@link MenuState#HIDDEN}, then the {@link MenuContentView} will
 *      request focus if instructed to do so.
 *
 * Be wary when touching this class, as it uses a number of complex view techniques to provide
 * the D-Pad driven UI.
 */
public final class MenuFragmentView extends FrameLayout {
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_menu;

    private MenuOptionsView mOptionsView;
    private MenuContentView mContentView;
    private int mOverhangWidth;
    private int mOptionsContainerWidth;
    private ValueAnimator mMenuAnimator;

    private enum MenuState {
        HIDDEN,
        VISIBLE
    }

    private MenuState mMenuState;

    public MenuFragmentView(@NonNull Context context) {
        super(context);
        init();
    }

    public MenuFragmentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuFragmentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MenuFragmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        mOptionsView = findViewById(R.id.options);
        mContentView = findViewById(R.id.content);

        // The overhang is the part of the options that stays on screen when hidden; it also
        // reduces the content width in onLayout.
        mOverhangWidth = (int) getResources().getDimension(R.dimen.menu_overhang_width);

        mOptionsContainerWidth = (int) getContext()
                .getResources()
                .getDimension(R.dimen.main_menu_items_container_width);

        // The menu starts visible with no animation; mMenuState is null before this, so the
        // equality check in setMenuState does not skip it.
        setMenuState(MenuState.VISIBLE, false /* animated */);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Focus is watched tree-wide and only while attached; onDetachedFromWindow removes the
        // listener again.
        getViewTreeObserver().addOnGlobalFocusChangeListener(mOnGlobalFocusChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalFocusChangeListener(mOnGlobalFocusChangeListener);
    }

    private ViewTreeObserver.OnGlobalFocusChangeListener mOnGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            boolean optionsViewIsFocused = ViewUtil.isViewChildOf(newFocus, mOptionsView);
            // Every focus change decides the menu state: focus inside the options shows the menu,
            // and focus anywhere else hides it.
            MenuState newMenuState = optionsViewIsFocused ? MenuState.VISIBLE : MenuState.HIDDEN;

            setMenuState(newMenuState);

            // Check to see if the current content is focused, and if so, update the UI
            // to show the same option as is already selected. This handles the case
            // where the user selects some content in the main menu, and then clicks
            // LEFT to show options, and then clicks RIGHT to go back to where they
            // were before.
            //
            // The UI state, when in `HIDDEN` state will look like there are no selected
            // options, so in order to get around that, we call this, which *should* make
            // it so that when the user clicks LEFT, the options are already highlighted.
            if(ViewUtil.isViewChildOf(newFocus, mContentView)) {
                // The currently selected child view is contained inside of MenuContentView,
                // so we should make sure that the menu options are in the correct state
                OptionData selectedOption = mOptionsView.getSelectedOption();
                mOptionsView.checkOption(selectedOption);
            } else {
                // Otherwise, select no option
                mOptionsView.uncheckAllOptions();
            }
        }
    };

    public void setOnOptionClickedListener(@Nullable MenuOptionView.OnOptionClickedListener listener) {
        mOptionsView.setOnOptionClickedListener(listener);
    }

    public void setOptions(@NonNull List<OptionData> options) {
        mOptionsView.setOptions(options);
    }

    public void uncheckAllOptions() {
        mOptionsView.uncheckAllOptions();
    }

    public void checkOption(@NonNull OptionData option) {
        mOptionsView.checkOption(option);
    }

    public int getContentFragmentContainerId() {
        return mContentView.getContentFragmentContainerId();
    }

    /**
     * Uses customized logic to determine which child should receive focus.
     * Note we alter which child gets focus based on the {@link #mMenuState}, which
     * can be altered by selecting different child content
     */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // A null state goes neither way and falls to the default.
        if (mMenuState == MenuState.HIDDEN) {
            // focus belongs on the content
            if (mContentView.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }
        else if (mMenuState == MenuState.VISIBLE) {
            // focus belongs on the options
            if (mOptionsView.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }

        // fallback to default behavior if we have not focused anything yet
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }


    /**
     * Important: {@link MenuFragmentLeanback}'s menu UI lets users scroll between their menu
     * choices as well each of the menu choices' content. This method facilitates that by shifting
     * focus.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        if (!ViewUtil.isHorizontalFocusDirection(direction)) {
            // we don't care about non-horizontal directions
            return super.focusSearch(focused, direction);
        }

        // focus could be here, or on one of the children
        boolean isStartViewFocusedInThisContainer = focused == mContentView || ViewUtil.isViewChildOf(focused, mContentView);
        boolean isEndViewFocusedInThisContainer = focused == mOptionsView || ViewUtil.isViewChildOf(focused, mOptionsView);

        // LEFT from the content moves to the options, LEFT from the options goes nowhere,
        // RIGHT from the options moves to the content
        boolean canFocusMoveLeftToStart = direction == View.FOCUS_LEFT && isStartViewFocusedInThisContainer;
        boolean canFocusMoveLeftOnStart = direction == View.FOCUS_LEFT && isEndViewFocusedInThisContainer;
        boolean canFocusMoveRight = direction == View.FOCUS_RIGHT && isEndViewFocusedInThisContainer;


        if (canFocusMoveLeftToStart) {
            return mOptionsView;
        }
        else if (canFocusMoveLeftOnStart) {
            // Important: this is intentionally a no-op operation. There is nothing
            // to the left of the menu options.
            return null;
        }
        else if (canFocusMoveRight) {
            return mContentView;
        }
        else {
            // fallback to normal focus behavior
            return super.focusSearch(focused, direction);
        }
    }

    /**
     * Lays out the {@link MenuContentView} so that it starts just after the
     * {@link MenuOptionsView} ends, with a width equal to this view's width
     * less the overhang width.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Layout the contents so that they always start *just* *after* *the* *options* *view* *ends*.
        FrameLayout.LayoutParams optionsLayoutParams = (FrameLayout.LayoutParams) mOptionsView.getLayoutParams();
        // Adding left puts the start in parent coordinates, while setX expects coordinates
        // relative to this view's parent. For example, a margin of -200 and width 260 with left 0
        // give start 60.
        int contentViewStart = Math.round(optionsLayoutParams.leftMargin + optionsLayoutParams.width + left);
        // The start is added and then subtracted again on the next assignment, so the width ends
        // up as this view's width less the overhang.
        int contentViewWidth = (right - left + contentViewStart) - mOverhangWidth;

        mContentView.setX(contentViewStart);
        // The width is changed without requestLayout, so it takes effect on a later layout pass.
        mContentView.getLayoutParams().width = contentViewWidth - contentViewStart;
    }

    /**
     * Sets whether or not the menu is visible or hidden, and then animates the menu to change
     * the UI.
     */
    private void setMenuState(MenuState newState) {
        setMenuState(newState, true /* animated */);
    }

    /**
     * Sets whether or not the menu is visible or hidden, optionally animated the
     * menu to change the UI.
     */
    private void setMenuState(MenuState newState, boolean animated) {
        // An unchanged state returns early, so repeated focus changes within one side do not
        // restart the animation.
        if (mMenuState == newState) {
            return;
        }

        mMenuState = newState;

        updateMenuState(animated);
    }

    private void updateMenuState(boolean animated) {
        boolean hidden = mMenuState == MenuState.HIDDEN;

        int optionsViewOffset = 0;

        if (hidden) {
            // Set the translation amount such that the item container's right edge is a
            // distance offscreen wide equal to the width of the outward facing overhang.
            optionsViewOffset = Math.min(0, -mOptionsContainerWidth + mOverhangWidth);
        }

        // The dimmer is fully opaque while the menu is visible and clear while it is hidden.
        float dimmerAlpha = hidden ? 0.0f : 1.0f;

        if (!animated) {
            setMenuOffsetImmediate(optionsViewOffset, dimmerAlpha);
        }
        else {
            setMenuOffsetAnimated(optionsViewOffset, dimmerAlpha);
        }
    }

    /**
     * Sets the desired offset for the menu and alpha level for the dim view.
     * Instantly move the menu to this offset without any animation.
     */
    private void setMenuOffsetImmediate(int offset, float dimmerAlpha) {
        FrameLayout.LayoutParams optionsLayoutParams = (FrameLayout.LayoutParams) mOptionsView.getLayoutParams();
        optionsLayoutParams.setMarginStart(offset);

        mContentView.setDimmerAlpha(dimmerAlpha);
        mOptionsView.setLayoutParams(optionsLayoutParams);
        mOptionsView.requestLayout();
    }

    /**
     * Sets the desired offset for the menu and alpha level for the dim view.
     * The values are animated over 250 ms.
     */
    private void setMenuOffsetAnimated(final int targetEndX, final float targetAlpha) {
        if (mMenuAnimator != null) {
            // Cancelling first lets a reversal start from the current margin and alpha instead of
            // jumping.
            mMenuAnimator.cancel();
        }

        FrameLayout.LayoutParams optionsLayoutParams = (FrameLayout.LayoutParams) mOptionsView.getLayoutParams();

        final float targetStartX = optionsLayoutParams.getMarginStart();
        final float startAlpha = mContentView.getDimmerAlpha();

        mMenuAnimator = ValueAnimator.ofFloat(0f, 1f);
        mMenuAnimator.setDuration(250);
        mMenuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();

                // Truncating to an int can stop a fraction of a pixel short on intermediate
                // frames; at a fraction of 1, lerp gives the exact target.
                int newX = (int) MathUtil.lerp(targetStartX, targetEndX, fraction);
                FrameLayout.LayoutParams optionsLayoutParams = (FrameLayout.LayoutParams) mOptionsView.getLayoutParams();
                optionsLayoutParams.setMarginStart(newX);

                float dimmerAlpha = MathUtil.lerp(startAlpha, targetAlpha, fraction);

                mContentView.setDimmerAlpha(dimmerAlpha);
                mOptionsView.setLayoutParams(optionsLayoutParams);
                mOptionsView.requestLayout();
            }
        });

        // run it
        mMenuAnimator.start();
    }
}
