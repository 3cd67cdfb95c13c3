package com.raltania.tablo.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.google.common.collect.Lists;
import com.raltania.tablo.ui.R;

import java.util.List;

/**
 * A view that can animate between two view children. In addition to swapping views,
 * setInAnimation and setOutAnimation can be called to set custom animations.
 */
public final class ViewSwapper extends FrameLayout {
    private Animation mInAnimation;
    private Animation mOutAnimation;

    /**
     * Children in the order they were added, kept apart from the FrameLayout's own child order.
     * All display indexes (mCurrentChild, getNextView, showOnly) refer to this list, not to
     * getChildAt.
     */
    private final List<View> mChildren = Lists.newArrayList();

    /** Used to avoid initial transition for the initial view */
    private boolean mFirstTime = true;

    /** Whether or not to have animation the first time the view is swapped to */
    private boolean mAnimateFirstTime = true;

    private int mCurrentChild;

    public ViewSwapper(Context context) {
        super(context);
        init();
    }

    public ViewSwapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewSwapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ViewSwapper(Context context, AttributeSet attrs, int defStyleAttr,
        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Only the out animation has a default, a fade from opaque to transparent. The in
        // animation stays null until one is set, so incoming children appear without animation.
        mOutAnimation = createDefaultOutAnimation(getContext());
    }

    /**
     * Sets which animation to use when new child views are transitioned in.
     *
     * @param inAnimation
     *            The animation for new child views.
     * @see #getInAnimation()
     */
    public void setInAnimation(Animation inAnimation) {
        mInAnimation = inAnimation;
    }

    public void setInAnimation(Context context, int resourceID) {
        setInAnimation(AnimationUtils.loadAnimation(context, resourceID));
    }

    /**
     * Sets which animation to use when existing child views have to be transitioned out.
     *
     * @param outAnimation
     *            The animation for views without focus.
     * @see #getOutAnimation()
     */
    public void setOutAnimation(Animation outAnimation) {
        mOutAnimation = outAnimation;
    }

    public void setOutAnimation(Context context, int resourceID) {
        setOutAnimation(AnimationUtils.loadAnimation(context, resourceID));
    }

    /**
     * Return the child view that is not currently displayed.
     * @param <T> Return type
     * @return The child view that is not currently displayed
     */
    public <T extends View> T getNextView() {
        // Children are treated as a pair: any index other than 0 maps to child 0, so with the
        // current child at 1 this returns child 0. With fewer than two children the list lookup
        // throws IndexOutOfBoundsException.
        int which = mCurrentChild == 0 ? 1 : 0;

        @SuppressWarnings("unchecked")
        T view = (T) mChildren.get(which);
        return view;
    }

    /**
     * Return the currently displayed child view.
     * @param <T> Return type
     * @return The currently displayed child view
     */
    public <T extends View> T getCurrentView() {
        @SuppressWarnings("unchecked")
        T view = (T) mChildren.get(mCurrentChild);
        return view;
    }

    /**
     * Adds a child view and records it in the child list. At most two children are allowed.
     * @param child The child element to be added to the container
     * @param index The integer index where to apply the view
     * @param params The view parameters
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The limit is checked against the ViewGroup's child count before the view is added, so
        // the third addView throws and leaves both the layout and mChildren unchanged.
        if (getChildCount() >= 2) {
            throw new IllegalStateException("Can't add more than 2 views to a ViewSwapper");
        }
        super.addView(child, index, params);
        // The list is appended only after super.addView returns, so a failed add does not leave a
        // stale entry. The list always records insertion order, whatever index was passed.
        mChildren.add(child);
    }

    /**
     * Remove the given child view from the ViewSwapper.
     * @param view The child view to remove
     */
    @Override
    public void removeView(View view) {
        // Rejects a null parent or a different parent before anything changes, so mChildren and
        // the layout never disagree about membership.
        if (view.getParent() == null || !view.getParent().equals(this)) {
            throw new IllegalArgumentException("View is not a child of ViewSwapper");
        }

        super.removeView(view);
        // mCurrentChild is not adjusted here. After a removal it can point past the end of the
        // list until setDisplayedChild is called again.
        mChildren.remove(view);
    }

    /**
     * Remove the view from the given index.
     * @param index The index value
     */
    @Override
    public void removeViewAt(int index) {
        // The bounds are those of mChildren, and the view is removed by identity through
        // removeView. That keeps the index meaning the same as in setDisplayedChild, which can
        // differ from the FrameLayout index.
        if (index < 0 || index >= mChildren.size()) {
            throw new IndexOutOfBoundsException("ViewSwapper contains " + mChildren.size()
                + " child views. Cannot remove child at " + index);
        }

        removeView(mChildren.get(index));
    }

    /**
     * Returns the class name of this View for accessibility purposes.
     *
     * @return The class name of this class
     */
    @Override
    public CharSequence getAccessibilityClassName() {
        return ViewSwapper.class.getName();
    }

    /**
     * Sets which child view will be displayed.
     *
     * @param whichChild
     *            the index of the child view to display
     */
    public void setDisplayedChild(int whichChild) {
        // Out-of-range indexes wrap around. For two children, 2 becomes 0 and -1 becomes 1, which
        // is how showNext and showPrevious cycle through them.
        mCurrentChild = whichChild;
        if (whichChild >= mChildren.size()) {
            mCurrentChild = 0;
        } else if (whichChild < 0) {
            mCurrentChild = mChildren.size() - 1;
        }
        // Focus is sampled before the swap, because hiding the focused child with GONE drops its
        // focus. Focus is then moved forward only if this view held it before.
        boolean hasFocus = getFocusedChild() != null;
        showOnly(mCurrentChild);
        if (hasFocus) {
            requestFocus(FOCUS_FORWARD);
        }
    }

    /**
     * Returns the index of the currently displayed child view.
     */
    public int getDisplayedChild() {
        return mCurrentChild;
    }

    /**
     * Manually shows the next child.
     */
    public void showNext() {
        setDisplayedChild(mCurrentChild + 1);
    }

    /**
     * Manually shows the previous child.
     */
    public void showPrevious() {
        setDisplayedChild(mCurrentChild - 1);
    }

    /**
     * Exactly one child ends up VISIBLE and every other child GONE. The out animation only runs on
     * a child that was visible, so an already hidden child never flashes.
     */
    void showOnly(int childIndex, boolean animate) {
        final int count = mChildren.size();
        for (int i = 0; i < count; i++) {
            View child = mChildren.get(i);
            if (i == childIndex) {

                if (animate && mInAnimation != null) {
                    child.startAnimation(mInAnimation);
                }
                child.setVisibility(View.VISIBLE);
                // The first call to showOnly clears the first-time flag, whether or not it
                // animated.
                mFirstTime = false;
            } else {
                if (animate && mOutAnimation != null && child.getVisibility() == View.VISIBLE) {
                    child.startAnimation(mOutAnimation);
                } else if (child.getAnimation() == mInAnimation) {
                    child.clearAnimation();
                }
                child.setVisibility(View.GONE);
            }
        }
    }

    void showOnly(int childIndex) {
        // Animation is skipped only on the very first display, and only when mAnimateFirstTime is
        // false. Every later swap animates when the animations are set.
        showOnly(childIndex, !mFirstTime || mAnimateFirstTime);
    }

    /**
     * Returns the current {@link android.view.animation.Animation}s for the child views.
     *
     * @return The animation used to swap in a new child view
     * @see #setInAnimation(android.view.animation.Animation)
     */
    public Animation getInAnimation() {
        return mInAnimation;
    }

    /**
     * Returns the current {@link android.view.animation.Animation}s for the child views.
     *
     * @return The animation used to swap out a child view
     * @see #setOutAnimation(android.view.animation.Animation)
     */
    public Animation getOutAnimation() {
        return mOutAnimation;
    }

    public static Animation createDefaultOutAnimation(Context ctx) {
        Animation outAnimation = new AlphaAnimation(1.0f, 0.0f);
        // The fade duration is read from an integer resource, so the Context passed in must be
        // able to resolve it.
        outAnimation.setDuration(ctx.getResources().getInteger(R.integer.content_transaction_animation_duration));
        return outAnimation;
    }
}
