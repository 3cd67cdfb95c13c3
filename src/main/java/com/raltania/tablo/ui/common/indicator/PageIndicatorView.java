/*
 * Draws a filled band with a small upward-pointing triangular notch cut into its bottom edge, and
 * slides that notch sideways to sit under the selected item of an attached HorizontalGridView. The
 * band is split into two child views: one fills everything left of the notch's apex, the other
 * everything right of it, and both draw with one shared Paint and cast shadows shaped by their own
 * paths. Callers attach the grid, report its measure changes through onRecyclerViewMeasureChanged
 * and call moveToPosition on each selection. Each change of offset, width, height, color or alpha
 * rebuilds both paths through updatePath.
 */
package com.raltania.tablo.ui.common.indicator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.util.Consumer;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.raltania.common.utils.MathUtil;

public class PageIndicatorView extends FrameLayout {
    private static final String TAG = "PageIndicatorView";
    /**
     * Used for offset moves only when the selected position actually changed; other updates use a
     * duration of 0.
     */
    private final static long ANIMATION_DURATION_MILLIS = 200;

    /**
     * Sentinel for "nothing selected"; moving to it resets the notch offset to 0 instead of
     * looking up a view.
     */
    private int NO_POSITION = -1;
    private HorizontalGridView mRecyclerView;
    private int mSelectedPosition;
    /**
     * Holds the position before the latest moveToPosition, so the new one can be compared with it
     * to decide whether to animate.
     */
    private int mPreviousPosition;

    /* Paint shared by both half views */
    private Paint mPaint;

    /**
     * Left half fills the area left of the notch apex, right half the area right of it; the gap
     * between them is the notch.
     */
    private HalfTriangleView mLeftView;
    private HalfTriangleView mRightView;

    /* X Offset of indicator */
    private int mIndicatorOffsetX;
    /* Base width of Indicator */
    private int mIndicatorWidth;
    /* Height of indicator */
    private int mIndicatorHeight;

    /* Animator that drives X offset change from one value to another */
    private ValueAnimator mIndicatorOffsetXAnimator;

    /* Animator that drives indicator width change */
    private ValueAnimator mIndicatorBaseWidthAnimator;

    /* Animator that drives indicator height change */
    private ValueAnimator mIndicatorHeightAnimator;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Each other constructor delegates here, so initialize runs once per instance.
     */
    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        // Turn off clipping so shadows drawn outside the view aren't cut off.
        setClipChildren(false);
        setClipToPadding(false);

        // Each half gets its own path builder; both are added before updatePath, which touches
        // both. Nothing is measured yet, so these first paths are built from zero dimensions until
        // onSizeChanged rebuilds them.
        mLeftView = createHalfTriangleView(this::updateLeftPath);
        mRightView = createHalfTriangleView(this::updateRightPath);
        addView(mLeftView);
        addView(mRightView);
        updatePath();
    }

    public void attachToRecyclerView(HorizontalGridView recyclerView) {
        // Must be set before moveToPosition is called with a real position, because
        // updateIndicatorPosition uses the grid without a null check.
        mRecyclerView = recyclerView;
    }

    /**
     * Moves the view to the specified position.
     *
     * @param position position to move to
     */
    public void moveToPosition(int position) {
        // Example: selected 2, then moveToPosition(5) leaves previous 2, selected 5, and the move
        // animates; calling moveToPosition(5) again gives previous 5 and no animation.
        mPreviousPosition = mSelectedPosition;
        mSelectedPosition = position;
        onIndicatorPositionChanged(mPreviousPosition, mSelectedPosition);
    }

    private void onIndicatorPositionChanged(int previousPosition, int position) {
        if (position == NO_POSITION) {
            // Reset the indicator when nothing is selected
            setIndicatorOffset(0, 0);
            return;
        }
        // only animate if position changed
        boolean animate = previousPosition != position;
        updateIndicatorPosition(animate);
    }

    private void updateIndicatorPosition(boolean animate) {
        // A non-animated update gives way to a running offset animation instead of cutting it
        // short.
        if (mSelectedPosition == NO_POSITION || (!animate && isAnimatingOffset())) {
            return;
        }
        // Find the view that is currently selected and figure out X offset to move indicator
        // to.
        RecyclerView.ViewHolder vh =
                mRecyclerView.findViewHolderForLayoutPosition(mSelectedPosition);

        // The holder is null when the item at that position has no laid-out view, so the notch
        // stays where it is.
        if (vh == null) {
            // Currently selected view isn't shown, don't move indicator
            return;
        }
        View selectedView = vh.itemView;
        // Center of the selected view
        int selectedViewXOffset = Math.round(selectedView.getX() + selectedView.getWidth() / 2);

        // Start of selected view when view is full aligned
        int[] selectedViewAlignedOffsets = new int[2];
        // Index 0 of the filled array is the horizontal offset the grid reports for aligning the
        // selected view.
        mRecyclerView.getViewSelectedOffsets(selectedView, selectedViewAlignedOffsets);

        // Calculate the indicator offset to put it underneath the selected item
        int indicatorOffset = Math.max(0,
                selectedViewXOffset - selectedViewAlignedOffsets[0] + mIndicatorWidth);

        // Example: center 400, aligned offset 100, indicator width 40 gives 400 − 100 + 40 = 340.
        // The added width matches the negative left margin set in updateIndicatorSize, and the
        // max(0, …) keeps setIndicatorOffset(int) from throwing.
        setIndicatorOffset(indicatorOffset, animate ? ANIMATION_DURATION_MILLIS : 0);
    }

    private void setIndicatorOffset(final int indicatorOffset, long duration) {
        // Cancelling fires onAnimationEnd, which also clears the field; since currentOffset is
        // read after this, a new move starts from wherever the old one stopped.
        if (mIndicatorOffsetXAnimator != null) {
            mIndicatorOffsetXAnimator.cancel();
            mIndicatorOffsetXAnimator = null;
        }

        // Captured once so every frame interpolates from the same start rather than from the field
        // that the frames keep changing.
        final int currentOffset = mIndicatorOffsetX;

        // When already at the target no animator is created, but any earlier one was still
        // cancelled above, so it can't move the notch afterwards.
        if (currentOffset != indicatorOffset) {
            // Only the animated fraction is used below; the animator's own int value is ignored.
            mIndicatorOffsetXAnimator = ValueAnimator.ofInt(indicatorOffset);
            mIndicatorOffsetXAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mIndicatorOffsetXAnimator.setDuration(duration);
            mIndicatorOffsetXAnimator.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            // The fraction already includes the accelerate-decelerate curve; a 100
                            // → 340 move passes through about 220 at its midpoint.
                            final float animationFraction = valueAnimator.getAnimatedFraction();
                            final int newOffset = MathUtil.lerp(currentOffset, indicatorOffset,
                                    animationFraction);
                            setIndicatorOffset(newOffset);
                        }
                    });
            mIndicatorOffsetXAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Clearing the field makes isAnimatingOffset false once the move finishes.
                    mIndicatorOffsetXAnimator = null;
                }
            });
            mIndicatorOffsetXAnimator.start();
        }
    }

    private void setIndicatorOffset(int indicatorOffset) {
        // Negative offsets are rejected here; the offset computed in updateIndicatorPosition is
        // floored at 0 before it reaches this.
        if (indicatorOffset < 0) {
            throw new IllegalArgumentException("indicatorOffset must be >= 0");
        }
        // Unchanged values skip the path rebuild and the invalidation it triggers.
        if (mIndicatorOffsetX != indicatorOffset) {
            mIndicatorOffsetX = indicatorOffset;
            updatePath();
        }
    }

    private boolean isAnimatingOffset() {
        return mIndicatorOffsetXAnimator != null && mIndicatorOffsetXAnimator.isRunning();
    }

    /**
     * Same cancel, capture and interpolate pattern as the offset animator; each frame goes through
     * setIndicatorWidth, so its check and path rebuild apply.
     */
    private void setIndicatorWidthAnimated(int indicatorWidth, long duration) {
        if (mIndicatorBaseWidthAnimator != null) {
            mIndicatorBaseWidthAnimator.cancel();
            mIndicatorBaseWidthAnimator = null;
        }
        final int currentBaseWidth = mIndicatorWidth;

        if (currentBaseWidth != indicatorWidth) {
            mIndicatorBaseWidthAnimator = ValueAnimator.ofInt(indicatorWidth);
            mIndicatorBaseWidthAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mIndicatorBaseWidthAnimator.setDuration(duration);
            mIndicatorBaseWidthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final float animationFraction = animation.getAnimatedFraction();
                    final int newWidth = MathUtil.lerp(currentBaseWidth, indicatorWidth,
                            animationFraction);
                    setIndicatorWidth(newWidth);
                }
            });
            mIndicatorBaseWidthAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mIndicatorBaseWidthAnimator = null;
                }
            });
            mIndicatorBaseWidthAnimator.start();
        }
    }

    /**
     * Same pattern for the notch height; each frame goes through setIndicatorHeight.
     */
    private void setIndicatorHeightAnimated(int indicatorHeight, long duration) {
        if (mIndicatorHeightAnimator != null) {
            mIndicatorHeightAnimator.cancel();
            mIndicatorHeightAnimator = null;
        }

        final int currentHeight = mIndicatorHeight;
        if (currentHeight != indicatorHeight) {
            mIndicatorHeightAnimator = ValueAnimator.ofInt(indicatorHeight);
            mIndicatorHeightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mIndicatorHeightAnimator.setDuration(duration);
            mIndicatorHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    final float animationFraction = animation.getAnimatedFraction();
                    final int newHeight =
                            MathUtil.lerp(currentHeight, indicatorHeight, animationFraction);
                    setIndicatorHeight(newHeight);
                }
            });
            mIndicatorHeightAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mIndicatorHeightAnimator = null;
                }
            });

            mIndicatorHeightAnimator.start();
        }
    }

    /**
     * Both halves rebuild their paths from the current offset, notch size and this view's measured
     * size.
     */
    private void updatePath() {
        mLeftView.updatePath();
        mRightView.updatePath();
        // Skip invalidation while a layout pass is running
        if (Build.VERSION.SDK_INT >= 18 && !isInLayout() && !isInEditMode()) {
            mLeftView.invalidate();
            mLeftView.requestLayout();
            mRightView.invalidate();
            mRightView.requestLayout();
            invalidate();
            requestLayout();
        }
    }

    private void updateIndicatorSize() {
        // Requires FrameLayout.LayoutParams; another params type throws ClassCastException. The
        // params are changed in place and take effect on the next layout pass.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // Example: grid 1000 wide, indicator 40 gives width 1080 and left margin −40, so the band
        // overhangs the grid by one indicator width on each side. Without a grid this view's own
        // measured width is used.
        params.width = (isRecyclerViewAttached() ? mRecyclerView.getMeasuredWidth() :
                getMeasuredWidth()) + mIndicatorWidth * 2;
        params.leftMargin = -mIndicatorWidth;
    }

    private boolean isRecyclerViewAttached() {
        return mRecyclerView != null;
    }

    /**
     * Resizes first, then repositions without animation; if an offset animation is running, the
     * repositioning is skipped.
     */
    public void onRecyclerViewMeasureChanged(int itemsMeasuredWidth, int itemsMeasuredHeight) {
        updateIndicatorSize();
        updateIndicatorPosition(false);
    }

    /**
     * Updates the indicator width
     *
     * @param indicatorWidth new width of the indicator triangle
     */
    public void setIndicatorWidth(int indicatorWidth) {
        // Widths of 0 and up are accepted; a width of 0 closes the notch.
        if (indicatorWidth < 0) {
            throw new IllegalArgumentException("indicatorWidth must be >= 0");
        }
        if (mIndicatorWidth != indicatorWidth) {
            mIndicatorWidth = indicatorWidth;
            updatePath();
        }
    }

    public void setIndicatorHeight(int indicatorHeight) {
        if (indicatorHeight < 0) {
            throw new IllegalArgumentException("indicatorHeight must be >= 0");
        }
        if (mIndicatorHeight != indicatorHeight) {
            mIndicatorHeight = indicatorHeight;
            updatePath();
        }
    }

    /**
     * Sets the color used to draw the indicator
     *
     * @param indicatorColor color of the indicator
     */
    public void setIndicatorColor(int indicatorColor) {
        // The paint is shared, so both halves take the new color on their next draw.
        mPaint.setColor(indicatorColor);
        updatePath();
    }

    @Override
    public void setAlpha(float alpha) {
        // Can be reached before initialize has created the halves, for example while the
        // superclass constructor applies an alpha attribute; the call is then ignored.
        if (mLeftView == null || mRightView == null) {
            return;
        }
        // Alpha is set on the halves, not on this container; their outline provider reads it, so
        // shadows fade with them. getAlpha reports the left half's value.
        mLeftView.setAlpha(alpha);
        mRightView.setAlpha(alpha);
        updatePath();
    }

    @Override
    public float getAlpha() {
        return mLeftView.getAlpha();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path builders use the measured size, so the paths must be rebuilt whenever it
        // changes.
        updatePath();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops all three animators so their update listeners stop rebuilding paths for a detached
        // view.
        if (mIndicatorOffsetXAnimator != null) {
            mIndicatorOffsetXAnimator.cancel();
            mIndicatorOffsetXAnimator = null;
        }
        if (mIndicatorHeightAnimator != null) {
            mIndicatorHeightAnimator.cancel();
            mIndicatorHeightAnimator = null;
        }
        if (mIndicatorBaseWidthAnimator != null) {
            mIndicatorBaseWidthAnimator.cancel();
            mIndicatorBaseWidthAnimator = null;
        }
    }

    /**
     * Example: width 1080, height 30, indicator 40 wide and 12 high, offset 440 gives the polygon
     * (0,0), (0,30), (420,30), (440,18), (440,0). The right half starts at (440,0), so the
     * unfilled triangle is (420,30), (440,18), (460,30).
     */
    private void updateLeftPath(HalfTriangleView view) {
        Path path = new Path();

        // Fills the area left of the indicator, leaving out the indicator's left half

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // Clamp the indicator x offset between half indicator width to width - half indicator
        // width
        final float indicatorHalfWidth = mIndicatorWidth / 2;
        // The halving is integer division before conversion: a width of 41 gives 20.0. Clamping
        // keeps the notch inside the view, so an offset of 0 is drawn at 20.
        final float xOffsetClamped = MathUtil.valueWithBounds(
                indicatorHalfWidth,
                width - indicatorHalfWidth,
                mIndicatorOffsetX);

        // A notch taller than the view is capped at the top edge: height 30 and notch 12 give a
        // top of 18, while a notch of 50 gives 0.
        final float indicatorTop = Math.max(height - mIndicatorHeight, 0);

        path.moveTo(0f, 0f);
        path.lineTo(0f, height);

        path.lineTo(xOffsetClamped - indicatorHalfWidth, height);
        path.lineTo(xOffsetClamped, indicatorTop);
        path.lineTo(xOffsetClamped, 0f);
        path.close();

        // Only stores the path; it is drawn on the half's next onDraw.
        view.setPath(path);

        // The outline is recomputed so the shadow follows the new shape; the five-point polygon is
        // convex, as setConvexPath requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.invalidateOutline();
        }
    }

    private void updateRightPath(HalfTriangleView view) {
        Path path = new Path();

        // Fills the area right of the indicator, leaving out the indicator's right half

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // Clamp the indicator x offset between half indicator width to width - half indicator
        // width
        final float indicatorHalfWidth = mIndicatorWidth / 2;
        final float xOffsetClamped = MathUtil.valueWithBounds(
                indicatorHalfWidth,
                width - indicatorHalfWidth,
                mIndicatorOffsetX);

        final float indicatorTop = Math.max(height - mIndicatorHeight, 0);

        path.moveTo(xOffsetClamped, 0f);
        path.lineTo(xOffsetClamped, indicatorTop);

        // Uses x − half + width instead of x + half so odd widths keep their full span: width 41,
        // half 20 puts this corner at x + 21.
        path.lineTo(xOffsetClamped - indicatorHalfWidth + mIndicatorWidth, height);
        path.lineTo(width, height);
        path.lineTo(width, 0f);
        path.close();

        view.setPath(path);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.invalidateOutline();
        }
    }

    /**
     * The anonymous subclass hands itself to the given builder on each updatePath. The method is
     * protected, so a subclass can supply different half views.
     */
    protected HalfTriangleView createHalfTriangleView(Consumer<HalfTriangleView> pathUpdater) {
        HalfTriangleView view = new HalfTriangleView(getContext()) {
            @Override
            protected void updatePath() {
                pathUpdater.accept(this);
            }

            @Override
            protected Paint onCreatePaint() {
                // Returns the outer view's shared paint on every draw, so color changes reach both
                // halves.
                return PageIndicatorView.this.mPaint;
            }
        };
        return view;
    }

    /**
     * Draws one filled path; its owner supplies the path through setPath and the paint through
     * onCreatePaint.
     */
    private abstract static class HalfTriangleView extends View {

        private Paint mPaint;
        private Path mPath;

        public HalfTriangleView(Context context) {
            super(context);
            init();
        }

        public HalfTriangleView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public HalfTriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        public HalfTriangleView(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            init();
        }

        private void init() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                updateElevationShadows();
            }
        }

        protected void updateElevationShadows() {
            // Wraps the previous provider: it fills the outline first, then alpha and path are
            // overwritten, so the shadow matches the drawn shape and the view's current alpha.
            ViewOutlineProvider current = getOutlineProvider();
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    current.getOutline(view, outline);
                    outline.setAlpha(HalfTriangleView.this.getAlpha());
                    outline.setConvexPath(mPath);
                }
            });
        }

        protected abstract Paint onCreatePaint();

        protected abstract void updatePath();

        protected void setPath(Path path) {
            mPath = path;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            mPaint = onCreatePaint();
            // setPath must have run before the first draw; in PageIndicatorView this happens
            // during initialize.
            canvas.drawPath(mPath, mPaint);
        }
    }

}
