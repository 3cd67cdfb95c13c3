/*
 * Hosts a single child and grows it around its centre as focus comes and goes: gaining focus
 * animates a scale from its current value to 1, and losing focus animates it back to 0. Each
 * animation frame runs applyScaleFactor, which turns the child's expandedWidthDelta and
 * expandedHeightDelta into a LayoutCoordinates frame, calls onExpansionScaleChanged and requests
 * layout. onMeasure and onLayout then size this view and place the child from that same frame. The
 * layout takes focus itself and blocks descendants, so the child never receives focus directly.
 */
package com.raltania.tablo.leanback.ui.widgets.collection;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.raltania.tablo.ui.util.KeyEventUtil;

import timber.log.Timber;

/**
 * First child of this view will expand by the given expansion factor (0-1)
 */
public class ExpandingLayout extends ViewGroup {
    private final static String TAG = ExpandingLayout.class.getSimpleName();
    /**
     * Frame shared by onViewAdded, applyScaleFactor, onMeasure and onLayout; it starts at the
     * child's layout-params size, and at scale 1 it spans that size plus about the expanded
     * deltas.
     */
    private LayoutCoordinates mLayoutCoordinates;
    private long mAnimationDurationMillis = 1000;
    private ValueAnimator mAnimation;
    /**
     * Last scale passed to applyScaleFactor, in 0..1 while animating; a new animation starts from
     * here, so reversing focus mid-animation continues from the current size.
     */
    private float mLastAnimationScale = 0;
    private View mChildView;

    public ExpandingLayout(Context context) {
        super(context);
        initialize();
    }

    public ExpandingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ExpandingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public ExpandingLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        setFocusable(true);
        setClipToPadding(false);
        mLayoutCoordinates = new LayoutCoordinates();
    }

    public void setAnimationDurationMillis(long animationDurationMillis) {
        mAnimationDurationMillis = animationDurationMillis;
    }

    public long getAnimationDurationMillis() {
        return mAnimationDurationMillis;
    }

    /**
     * @return Returns current expansion scale/factor
     */
    public float getExpansionScale() {
        return mLastAnimationScale;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Click keys, as judged by KeyEventUtil, are consumed and turned into performClick, so the
        // superclass never sees them.
        if (KeyEventUtil.isClick(keyCode)) {
            performClick();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onViewAdded(View child) {
        // Only the first child is tracked, and its layout-params width and height seed the
        // collapsed frame; later children are logged with a stack trace and not tracked, so
        // measure and layout ignore them.
        if (mChildView == null) { // only allow 1 view
            mChildView = child;
            super.onViewAdded(child);
            LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
            mLayoutCoordinates.right = layoutParams.width;
            mLayoutCoordinates.bottom = layoutParams.height;
        }
        else {
            final String errorString = "Only 1 child view is supported";
            Timber.e("onViewAdded: " + errorString, new Exception(errorString));
        }
    }

    @Override
    public void onViewRemoved(View child) {
        // Clears the tracked child whichever view is removed; after that, measure and layout place
        // nothing and the frame keeps its last values.
        mChildView = null;
        super.onViewRemoved(child);
    }

    @Override
    protected void onAttachedToWindow() {
        // Resets the frame to the collapsed size before attach; this reads the child's layout
        // params, so a child must already be present.
        applyScaleFactor(0f); // Reset scale to default
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops any running animation so its updates stop resizing a detached view, and forgets
        // the scale so the next focus gain animates from 0.
        cancelAnimation();
        mLastAnimationScale = 0;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        startFocusChangeAnimation(gainFocus);
    }

    private void startFocusChangeAnimation(boolean hasFocus) {
        // Cancelling first means only one animator writes the scale at a time.
        cancelAnimation();

        final float from = mLastAnimationScale;
        // Full expansion on focus gain, collapsed on loss; no animator is made when there is no
        // child or the scale is already at the target, and the full duration is used even when
        // starting mid-way.
        final float to = hasFocus ? 1f : 0;

        if ((mChildView != null) && (from != to)) {
            ValueAnimator animation = ValueAnimator.ofFloat(from, to);
            animation.setDuration(mAnimationDurationMillis);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float)animation.getAnimatedValue();
                    applyScaleFactor(value);
                }
            });
            mAnimation = animation;
            animation.start();
        }
    }

    /**
     * Example: width 200, expandedWidthDelta 40 and scale 0.5 give deltaX (int)20/2 = 10, so the
     * frame becomes left -10 and right 210, a measured width of 220, and the child grows 10 pixels
     * on each side.
     */
    private void applyScaleFactor(float scale) {
        mLastAnimationScale = scale;
        // The cast holds because checkLayoutParams accepts only this class's LayoutParams and
        // every generate method produces them.
        LayoutParams layoutParams = (LayoutParams) mChildView.getLayoutParams();

        int deltaX = (int) (layoutParams.expandedWidthDelta * scale) / 2;
        int deltaY = (int) (layoutParams.expandedHeightDelta * scale) / 2;

        int scaledWidth = layoutParams.width + deltaX;
        int scaledHeight = layoutParams.height + deltaY;

        mLayoutCoordinates.update(0-deltaX, 0-deltaY, scaledWidth, scaledHeight);

        // The hook runs on every animation frame and on the reset at attach, before layout is
        // requested.
        onExpansionScaleChanged(mLastAnimationScale);

        requestLayout();
    }

    private void cancelAnimation() {
        if (mAnimation != null) {
            mAnimation.cancel();
            mAnimation = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Incoming measure specs are ignored: this view is always exactly the frame size, which is
        // 0 by 0 until a child is added.
        final int width = mLayoutCoordinates.right - mLayoutCoordinates.left;
        final int height = mLayoutCoordinates.bottom - mLayoutCoordinates.top;

        setMeasuredDimension(width, height);

        // Measure children
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // The child is forced to exactly the frame size.
        if (null != mChildView) {
            mChildView.measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (null != mChildView) {
            // Left and top are negative while expanded, so the child starts above and to the left
            // of this view's origin.
            mChildView.layout(
                mLayoutCoordinates.left,
                mLayoutCoordinates.top,
                mLayoutCoordinates.right,
                mLayoutCoordinates.bottom);
        }
    }

    @Override
    public int getDescendantFocusability() {
        // Blocking descendants keeps focus on this layout, so its own onFocusChanged drives the
        // expansion.
        return ViewGroup.FOCUS_BLOCK_DESCENDANTS;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        ViewGroup.LayoutParams params = super.generateLayoutParams(attrs);
        // Only width and height come from XML; the expansion deltas start at 0 and have to be set
        // in code on the child's LayoutParams.
        return new LayoutParams(params.width, params.height, 0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return new LayoutParams((LayoutParams) p);
        }
        // Params of another type keep their size and get zero deltas.
        return new LayoutParams(p.width, p.height, 0, 0);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * The deltas are total extra pixels; applyScaleFactor gives half to each side and truncates,
     * so an odd delta of 41 grows the child by 40 at scale 1.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Width and Height of the layout result will increase by these many pixels while the
         * child view is expanded
         */
        public int expandedWidthDelta = 0;
        public int expandedHeightDelta = 0;

        public LayoutParams(int width, int height, int expandedWidthDelta, int expandedHeightDelta) {
            super(width, height);
            this.expandedWidthDelta = expandedWidthDelta;
            this.expandedHeightDelta = expandedHeightDelta;
        }

        public LayoutParams(LayoutParams src) {
            this(src.width, src.height, src.expandedWidthDelta, src.expandedHeightDelta);
        }

        /**
         * The full expanded size; it matches the frame at scale 1 only when the delta is even.
         */
        public int getExpandedWidth() {
            return width + expandedWidthDelta;
        }

        public int getExpandedHeight() {
            return height + expandedHeightDelta;
        }
    }

    /**
     * Overridable hook, empty here, that receives each scale applied, from 0 to 1 while animating.
     */
    protected void onExpansionScaleChanged(float factor) {

    }

    /**
     * Plain mutable rectangle; update overwrites all four edges at once.
     */
    private class LayoutCoordinates {
        public int left = 0;
        public int top = 0;
        public int right = 0;
        public int bottom = 0;

        public void update(int _left, int _top, int _right, int _bottom) {
            left = _left;
            top = _top;
            right = _right;
            bottom = _bottom;
        }

        @Override
        public String toString() {
            return getClass().getName() + " " + left + " " + top + " " + right + " " + bottom;
        }
    }

}
