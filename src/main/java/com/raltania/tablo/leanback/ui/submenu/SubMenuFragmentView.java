/*
 * Shows an option list beside a content container, sliding the list in when focus enters it and
 * out when focus leaves, and routes horizontal D-pad focus between the two. A SubMenuAdapter holds
 * the options; clicks record the selected option and pass it on to an external listener. A global
 * focus listener, added on attach and removed on detach, drives the menu state: focus inside the
 * list shows the menu and anything else hides it; focus in the content re-checks the selected
 * option, and focus anywhere else unchecks all rows. onLayout places the content container against
 * the list's current right edge, so the content moves with the slide.
 */
package com.raltania.tablo.leanback.ui.submenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuViewData;

public final class SubMenuFragmentView extends FrameLayout {
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_sub_menu;
    public static final int OPTION_CONTENT_CONTAINER_ID = R.id.optionContentContainer;

    private static final boolean BACK_PRESS_OPENS_SUB_MENU = true;

    private enum MenuState {
        HIDDEN, VISIBLE
    }

    private ViewGroup mOptionListContainer;
    private SubMenuOptionListRecycler mOptionList;
    private SubMenuAdapter mOptionAdapter;

    private ViewGroup mOptionContentContainer;

    /**
     * Pixel width read from resources; the hidden state uses its negative as the list container's
     * start margin.
     */
    private int mMenuWidth;
    private int mItemMargin;
    /**
     * Null until init sets HIDDEN, so that first setMenuState call never takes the early return.
     */
    private MenuState mMenuState;
    private ValueAnimator mMenuAnimator;

    /**
     * Last option clicked in the list, null until the first click; checkOption does not change it.
     */
    private SubMenuOption mSelectedOption;
    private SubMenuOptionView.OnSubMenuOptionClickedListener mOnSubMenuOptionClickedListener;

    public SubMenuFragmentView(Context context) {
        super(context);
        init();
    }

    public SubMenuFragmentView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubMenuFragmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SubMenuFragmentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Reads the dimension resources truncated to whole pixels, wires the adapter and its click
     * relay, and ends by placing the list at the hidden offset without animation, so the view
     * starts with the list off-screen.
     */
    private void init() {
        // Inflation must come first, because every findViewById below looks into the inflated
        // layout.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        mMenuWidth = (int) getContext().getResources().getDimension(R.dimen.sub_menu_width);
        mItemMargin = (int) getContext().getResources().getDimension(R.dimen.sub_menu_item_margin);

        mOptionListContainer = findViewById(R.id.optionListContainer);
        mOptionContentContainer = findViewById(R.id.optionContentContainer);

        mOptionList = findViewById(R.id.optionList);
        mOptionAdapter = new SubMenuAdapter();
        mOptionList.setAdapter(mOptionAdapter);

        mOptionAdapter.setOnSubMenuOptionClickedListener(new SubMenuOptionView.OnSubMenuOptionClickedListener() {
            @Override
            public void onOptionClicked(SubMenuOption option) {
                // The recorded option is what later focus handling uses to re-check its row and to
                // send focus back to it.
                mSelectedOption = option;

                if (mOnSubMenuOptionClickedListener != null) {
                    mOnSubMenuOptionClickedListener.onOptionClicked(option);
                }
            }
        });

        // Initialize without animation
        setMenuState(MenuState.HIDDEN, false);
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return superState;
    }

    public void setOnSubMenuOptionClickedListener(SubMenuOptionView.OnSubMenuOptionClickedListener listener) {
        mOnSubMenuOptionClickedListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is tied to attachment, so a detached view no longer reacts to focus changes
        // in the window's view tree.
        getViewTreeObserver().addOnGlobalFocusChangeListener(mOnGlobalFocusChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalFocusChangeListener(mOnGlobalFocusChangeListener);
    }

    public void setViewData(SubMenuViewData sliceViewData) {
        // Only the option list is forwarded; the adapter diffs it against the rows already shown.
        mOptionAdapter.setOptions(sliceViewData.getOptionList());
    }

    private void setMenuState(MenuState nextMenuState) {
        setMenuState(nextMenuState, true /* animate */);
    }

    /**
     * The early return stops repeated requests for the same state from restarting the animation.
     * Example: moving focus from one option to the next fires the global listener with VISIBLE
     * each time; only the first call animates.
     */
    private void setMenuState(MenuState nextMenuState, boolean animate) {
        // Only update the menu state if the view is not already in the desired state.
        if (mMenuState == nextMenuState) {
            // Menu state is already set.
            // Cannot advance.
            return;
        }

        mMenuState = nextMenuState;

        // Update the menu state.
        updateMenuState(animate);
    }

    /**
     * HIDDEN maps to a start margin of minus mMenuWidth and VISIBLE to zero.
     */
    private void updateMenuState(boolean animate) {
        int desiredOffset;
        if (mMenuState == MenuState.HIDDEN) {
            desiredOffset = -mMenuWidth;
        } else {
            desiredOffset = 0;
        }

        if (!animate) {
            // Set offset without animation.
            setMenuOffsetImmediate(desiredOffset);
        } else {
            // Animate to desired offset.
            setMenuOffsetAnimated(desiredOffset);
        }
    }

    /**
     * Writes the margin directly and requests layout, used for the initial hidden placement.
     */
    private void setMenuOffsetImmediate(int offset) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mOptionListContainer.getLayoutParams();
        params.setMarginStart(offset);
        mOptionListContainer.setLayoutParams(params);
        mOptionListContainer.requestLayout();
    }

    /**
     * Cancels any running animation, then starts from the margin currently in the layout params,
     * so reversing mid-slide continues from where the list is. Example: with width 300 and the
     * list halfway hidden at -150, showing animates from -150 to 0 rather than from -300.
     */
    private void setMenuOffsetAnimated(int offset) {
        if (mMenuAnimator != null) {
            mMenuAnimator.cancel();
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mOptionListContainer.getLayoutParams();
        final float targetStartX = (float) params.getMarginStart();
        final float targetEndX = (float) offset;

        mMenuAnimator = ValueAnimator.ofFloat(0f, 1f);
        mMenuAnimator.setDuration(250L);
        mMenuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator only supplies the 0 to 1 fraction over 250 ms; start and end
                // margins were captured when this animation began.
                float fraction = animation.getAnimatedFraction();
                int marginStart = (int) MathUtil.lerp(targetStartX, targetEndX, fraction);

                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mOptionListContainer.getLayoutParams();
                p.setMarginStart(marginStart);
                mOptionListContainer.setLayoutParams(p);
                mOptionListContainer.requestLayout();
            }
        });
        mMenuAnimator.start();
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Focus moving rightward into this view goes to the option list first, after re-checking
        // the selected option so its row shows as checked.
        if (direction == FOCUS_RIGHT) {
            if (mSelectedOption != null) {
                // Re-check the selected option before focusing the option list
                mOptionAdapter.checkOption(mSelectedOption);
            }

            if (mOptionListContainer.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }

        // Otherwise the target depends on menu state: hidden prefers the content, while visible
        // prefers the selected option's row and then anything in the list. The default behaviour
        // is the last resort.
        if (mMenuState == MenuState.HIDDEN) {
            // Attempt to focus on content.
            if (mOptionContentContainer.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        } else if (mMenuState == MenuState.VISIBLE) {
            // Attempt to return focus to selected option view.
            View selectedOptionView = findSelectedOptionView();
            if (selectedOptionView != null && selectedOptionView.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }

            // Attempt to focus on option list.
            if (mOptionListContainer.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only events that KeyEventUtil.isBack accepts get the special handling below.
        if (!KeyEventUtil.isBack(event, 0)) {
            // Dispatch to super.
            return super.dispatchKeyEvent(event);
        }

        // Back while focused first tries moving focus left, for example from the content to the
        // selected row. If a view takes focus, the event is consumed so back does not leave the
        // fragment; otherwise back is handled normally.
        if (hasFocus()) {
            View view = focusSearch(getFocusedChild(), FOCUS_LEFT);
            if (view != null && view.requestFocus(FOCUS_LEFT)) {
                // Focus was successful when attempting to click back.
                // Consume back event to prevent navigating away from fragment.
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Vertical and other non-horizontal directions use the default search.
        if (!ViewUtil.isHorizontalFocusDirection(direction)) {
            return super.focusSearch(focused, direction);
        }

        // Both tests include the container itself as well as its descendants, since focus may rest
        // on either.
        boolean isOptionContentFocused = focused == mOptionContentContainer || ViewUtil.isViewChildOf(focused, mOptionContentContainer);
        boolean isOptionListFocused = focused == mOptionListContainer || ViewUtil.isViewChildOf(focused, mOptionListContainer);

        // Left from the content goes to the selected option's row when one is found, else to the
        // list container; right from the list goes to the content container. Other horizontal
        // moves use the default search.
        if (direction == FOCUS_LEFT && isOptionContentFocused) {
            View selectedOptionView = findSelectedOptionView();
            if (selectedOptionView != null) {
                return selectedOptionView;
            } else {
                return mOptionListContainer;
            }
        } else if (direction == FOCUS_RIGHT && isOptionListFocused) {
            View child = mOptionContentContainer;
            return child;
        }

        return super.focusSearch(focused, direction);
    }

    public void checkOption(SubMenuOption option) {
        // The adapter keeps the option pending if its row is not bound; scrolling to its position
        // then lets the bind that brings it on-screen check it. An option not equal to any entry
        // in the list is not scrolled to.
        mOptionAdapter.checkOption(option);

        int position = mOptionAdapter.findPositionOfOption(option);
        if (position == -1) {
            return;
        }

        mOptionList.scrollToPosition(position);
    }

    private View findSelectedOptionView() {
        if (mSelectedOption == null) {
            return null;
        }

        // When the selected row is not bound, a scroll to its position is requested so it can be
        // bound on a later layout; the second lookup returns a view only if one is bound by then.
        if (mOptionAdapter.findViewForOption(mSelectedOption) == null) {
            int optionIndex = mOptionAdapter.findPositionOfOption(mSelectedOption);
            if (optionIndex != -1) {
                mOptionList.scrollToPosition(optionIndex);
            }
        }
        return mOptionAdapter.findViewForOption(mSelectedOption);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // After the default layout, the content container is moved so its left edge meets the list
        // container's right edge, keeping its measured width. Example, left to right with no
        // padding: a list 300 wide at start margin -300 has right edge 0, so the content starts at
        // 0; fully shown, it starts at 300.
        super.onLayout(changed, l, t, r, b);

        int optionListContainerRight = mOptionListContainer.getRight();

        mOptionContentContainer.setLeft(optionListContainerRight);
        mOptionContentContainer.setRight(optionListContainerRight + mOptionContentContainer.getMeasuredWidth());
    }

    /**
     * Fires for every focus change in the window's view tree, so focus leaving this view entirely
     * also hides the menu and unchecks all rows.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener mOnGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            boolean isOptionFocused = ViewUtil.isViewChildOf(newFocus, mOptionListContainer);

            // Set menu state depending on whether option is focused
            setMenuState(isOptionFocused ? MenuState.VISIBLE : MenuState.HIDDEN);

            boolean isOptionContentFocused = ViewUtil.isViewChildOf(newFocus, mOptionContentContainer);
            // Focus in the content keeps the selected row checked as the marker of what the
            // content shows; focus in the list or elsewhere clears every check, so no row shows as
            // checked while the list is being browsed.
            if (isOptionContentFocused) {
                SubMenuOption selectedOption = mSelectedOption;
                if (selectedOption != null) {
                    mOptionAdapter.checkOption(selectedOption);
                }
            } else {
                // Uncheck all options when focus is outside the option content.
                mOptionAdapter.uncheckAllOptions();
            }
        }
    };
}
