/*
 * Lays out children at fixed content coordinates and scrolls by moving the view's own scroll
 * offset, either at once or through a ValueAnimator whose updates call scrollTo and report
 * progress to the scroll listener. onMeasure measures each visible child and records the automatic
 * content extent, which clampScrollX and clampScrollY combine with the explicit size and allowed
 * overscroll to bound every target offset. Children that ignore scrolling on an axis get the
 * current offset added in layoutChild and are shifted again in onScrollChanged, so they stay still
 * on screen. D-pad keys and size changes go through the same clamping, and detaching cancels any
 * running scroll.
 */
package com.raltania.tablo.ui.common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A view group that scrolls on both axes over a content area. Each child sits at the content
 * position given by its [LayoutParams] (x, y); a child that ignores scrolling on an axis stays at
 * that position in the viewport instead. The scroll offset is the view's own scrollX/scrollY.
 *
 * The content size is the size set with [setContentSize] or, with automatic content size, at least
 * the extent of the children that affect it. Scrolling stops at the content edge plus the allowed
 * overscroll, unless overscrolling is allowed.
 */
open class ScrollView2D @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /** LINEAR keeps a steady speed (continuous scrolling); EASE_OUT, the default, slows to a stop. */
    enum class InterpolationStyle {
        LINEAR,
        EASE_OUT;

        /**
         * Each call builds a new interpolator, so each animation gets its own instance.
         */
        internal fun createInterpolator(): TimeInterpolator = when (this) {
            LINEAR -> LinearInterpolator()
            EASE_OUT -> DecelerateInterpolator()
        }
    }

    interface ScrollListener {
        fun onScrollStarted()
        /**
         * fraction is the animator's interpolated value from 0 to 1; an immediate scroll reports 1
         * once.
         */
        fun onScrollUpdate(fraction: Float, scrollOffsetX: Int, scrollOffsetY: Int)
        fun onScrollFinished()
        fun onScrollCancelled()
    }

    fun interface OnFocusSearchDelegate {
        /**
         * When set, this replaces the default focus search entirely, and its result is returned as
         * is.
         */
        fun focusSearch(focused: View, direction: Int): View?
    }

    fun interface OnDrawChildDelegate {
        /**
         * superDrawChild runs the normal child drawing; the delegate decides whether and when to
         * call it, for example after changing the canvas.
         */
        fun drawChild(
            canvas: Canvas,
            child: View,
            drawingTime: Long,
            superDrawChild: (Canvas, View, Long) -> Boolean
        ): Boolean
    }

    /**
     * Position of a child in content coordinates, or in viewport coordinates on an axis where it
     * ignores scrolling. [tag] is free for the owner of the child.
     */
    open class LayoutParams : MarginLayoutParams {
        @JvmField var x: Int = 0
        @JvmField var y: Int = 0
        @JvmField var tag: Any? = null
        @JvmField var ignoreScrollingX: Boolean = false
        @JvmField var ignoreScrollingY: Boolean = false

        constructor(width: Int, height: Int) : super(width, height)
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
        constructor(source: ViewGroup.LayoutParams) : super(source)
        constructor(source: MarginLayoutParams) : super(source)
    }

    var scrollListener: ScrollListener? = null
    var onFocusSearchDelegate: OnFocusSearchDelegate? = null
    var drawChildDelegate: OnDrawChildDelegate? = null

    /**
     * When false, the content size is just the explicit size and children no longer enlarge it;
     * the setter requests layout so the new size takes effect.
     */
    var automaticContentSize: Boolean = true
        set(value) {
            field = value
            requestLayout()
        }

    /**
     * When true, clamping is skipped on both axes and any offset, even a negative one, is
     * accepted.
     */
    var allowsOverscrolling: Boolean = false
    /**
     * Extra scroll range past the content's far edge while overscrolling is off; for example,
     * content 1000, overscroll 100 and a viewport of 800 give a largest offset of 300.
     */
    var allowedContentOverscrollX: Int = 0
    var allowedContentOverscrollY: Int = 0

    private var explicitContentWidth = 0
    private var explicitContentHeight = 0
    private var automaticContentWidth = 0
    private var automaticContentHeight = 0

    /**
     * With automatic size this is the larger of the explicit size and the measured child extent;
     * for example, explicit 500 and children reaching 700 give 700.
     */
    val contentWidth: Int
        get() = if (automaticContentSize) max(explicitContentWidth, automaticContentWidth) else explicitContentWidth

    val contentHeight: Int
        get() = if (automaticContentSize) max(explicitContentHeight, automaticContentHeight) else explicitContentHeight

    /**
     * Non-null while an animated scroll runs; an immediate scroll never sets it, so isScrolling
     * stays false for it.
     */
    private var animator: ValueAnimator? = null
    /**
     * Start and end offsets of the last scrollToPosition call; they stay after it ends, and the
     * pre- and post-animation getters read them only while isScrolling.
     */
    private var animationStartX = 0
    private var animationStartY = 0
    private var animationEndX = 0
    private var animationEndY = 0

    val scrollOffsetX: Int get() = scrollX
    val scrollOffsetY: Int get() = scrollY

    /** Where the running scroll animation ends, or the current offset when none runs. */
    val postAnimationScrollOffsetX: Int get() = if (isScrolling) animationEndX else scrollX
    val postAnimationScrollOffsetY: Int get() = if (isScrolling) animationEndY else scrollY

    /** Where the running scroll animation started, or the current offset when none runs. */
    val preAnimationScrollOffsetX: Int get() = if (isScrolling) animationStartX else scrollX
    val preAnimationScrollOffsetY: Int get() = if (isScrolling) animationStartY else scrollY

    val isScrolling: Boolean get() = animator != null
    /**
     * True only when the running animation changes that axis, so a purely vertical scroll is not
     * horizontal.
     */
    val isScrollingHorizontally: Boolean get() = isScrolling && animationStartX != animationEndX
    val isScrollingVertically: Boolean get() = isScrolling && animationStartY != animationEndY

    /**
     * Sets the explicit size; with automatic size on, children can still make the content larger
     * than this.
     */
    fun setContentSize(width: Int, height: Int) {
        explicitContentWidth = width
        explicitContentHeight = height
        requestLayout()
    }

    /**
     * Subclasses return false to keep a child out of the automatic content extent; it is still
     * measured and laid out.
     */
    protected open fun childAffectsContentSize(child: View): Boolean = true

    /** Jumps to the given offset at once. */
    fun scrollToPosition(x: Int, y: Int) {
        scrollToPosition(x, y, 0L)
    }

    fun scrollToPosition(x: Int, y: Int, durationMs: Long) {
        scrollToPosition(x, y, durationMs, InterpolationStyle.EASE_OUT)
    }

    fun scrollToPosition(x: Int, y: Int, durationMs: Long, style: InterpolationStyle) {
        // Ends any running animation before the start offsets are read, so a new scroll begins
        // from wherever the old one stopped.
        cancelScrollAnimation()

        // Targets are clamped before anything moves, so the animation never runs past the allowed
        // range.
        val endX = clampScrollX(x)
        val endY = clampScrollY(y)
        animationStartX = scrollX
        animationStartY = scrollY
        animationEndX = endX
        animationEndY = endY

        // A zero or negative duration, or a target equal to the current offset, skips the animator
        // but still sends started, one update with fraction 1 and finished, so listeners see the
        // same sequence.
        if (durationMs <= 0L || (endX == scrollX && endY == scrollY)) {
            scrollListener?.onScrollStarted()
            scrollTo(endX, endY)
            scrollListener?.onScrollUpdate(1f, endX, endY)
            scrollListener?.onScrollFinished()
            return
        }

        // Copied into locals so the update lambda keeps this scroll's start even if a later call
        // overwrites the fields.
        val startX = animationStartX
        val startY = animationStartY
        val newAnimator = ValueAnimator.ofFloat(0f, 1f)
        newAnimator.duration = durationMs
        newAnimator.interpolator = style.createInterpolator()
        newAnimator.addUpdateListener {
            val fraction = it.animatedValue as Float
            // Interpolates each axis and rounds; for example, start 0, end 300 and fraction 0.5
            // give 150.
            val currentX = startX + ((endX - startX) * fraction).roundToInt()
            val currentY = startY + ((endY - startY) * fraction).roundToInt()
            scrollTo(currentX, currentY)
            scrollListener?.onScrollUpdate(fraction, currentX, currentY)
        }
        newAnimator.addListener(object : AnimatorListenerAdapter() {
            // Per-animation flag: onAnimationEnd also follows a cancel, and this tells the two
            // outcomes apart.
            private var cancelled = false

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                // Ignores the end of an animator that is no longer the current one, so it cannot
                // clear a newer animator or report for it.
                if (animator !== animation) return
                animator = null
                if (cancelled) {
                    scrollListener?.onScrollCancelled()
                } else {
                    scrollListener?.onScrollFinished()
                }
            }
        })
        // Set before start() so isScrolling is already true in the started callback and the first
        // update.
        animator = newAnimator
        scrollListener?.onScrollStarted()
        newAnimator.start()
    }

    private fun cancelScrollAnimation() {
        // Cleared after cancel(), so the end callback still sees it and reports the cancellation.
        animator?.cancel()
        animator = null
    }

    private fun clampScrollX(x: Int): Int {
        if (allowsOverscrolling) return x
        // Largest offset is content plus overscroll minus viewport, never below 0; for example,
        // content 600 in a viewport of 800 gives 0, pinning the content at the start.
        val maxX = max(0, contentWidth + allowedContentOverscrollX - viewportWidth())
        return min(max(0, x), maxX)
    }

    private fun clampScrollY(y: Int): Int {
        if (allowsOverscrolling) return y
        val maxY = max(0, contentHeight + allowedContentOverscrollY - viewportHeight())
        return min(max(0, y), maxY)
    }

    /**
     * Viewport excludes padding, so offsets and D-pad steps count only the inner area.
     */
    private fun viewportWidth() = width - paddingLeft - paddingRight

    private fun viewportHeight() = height - paddingTop - paddingBottom

    // Layout

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams =
        LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams = LayoutParams(context, attrs)

    /**
     * A MarginLayoutParams source goes to the constructor that keeps its margins; any other keeps
     * just width and height.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams =
        if (p is MarginLayoutParams) LayoutParams(p) else LayoutParams(p)

    /**
     * Only this class's LayoutParams pass, so other params on an added child are converted by
     * generateLayoutParams first.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean = p is LayoutParams

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // Available sizes are taken whatever the mode; childMeasureSpec uses them only when the
        // parent mode is not UNSPECIFIED.
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom

        var extentX = 0
        var extentY = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // GONE children are neither measured nor counted in the extent, and onLayout skips
            // them as well.
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as LayoutParams

            child.measure(
                childMeasureSpec(lp.width, max(0, availableWidth - lp.leftMargin - lp.rightMargin), widthMode, false),
                childMeasureSpec(lp.height, max(0, availableHeight - lp.topMargin - lp.bottomMargin), heightMode, true)
            )

            // The extent reaches the child's far margin edge, on each axis it scrolls with; for
            // example, x 100, margins 10 and 10 and width 200 give 320.
            if (childAffectsContentSize(child)) {
                if (!lp.ignoreScrollingX) {
                    extentX = max(extentX, lp.x + lp.leftMargin + child.measuredWidth + lp.rightMargin)
                }
                if (!lp.ignoreScrollingY) {
                    extentY = max(extentY, lp.y + lp.topMargin + child.measuredHeight + lp.bottomMargin)
                }
            }
        }
        automaticContentWidth = extentX
        automaticContentHeight = extentY

        // Only an UNSPECIFIED spec lets the view take its content size plus padding; EXACTLY and
        // AT_MOST both take the spec size as is.
        val measuredWidth = if (widthMode == MeasureSpec.UNSPECIFIED) {
            contentWidth + paddingLeft + paddingRight
        } else {
            MeasureSpec.getSize(widthMeasureSpec)
        }
        val measuredHeight = if (heightMode == MeasureSpec.UNSPECIFIED) {
            contentHeight + paddingTop + paddingBottom
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /**
     * MATCH_PARENT fills the viewport; WRAP_CONTENT is bounded by the viewport width but free in
     * height, so text content can grow downwards; any other value is an exact size.
     */
    private fun childMeasureSpec(size: Int, available: Int, parentMode: Int, vertical: Boolean): Int = when {
        // A non-negative layout size is exact whatever the parent mode.
        size >= 0 -> MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        size == ViewGroup.LayoutParams.MATCH_PARENT && parentMode != MeasureSpec.UNSPECIFIED ->
            MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY)
        // Under an UNSPECIFIED parent, MATCH_PARENT and WRAP_CONTENT fall through to the last
        // branch and measure unbounded; vertical WRAP_CONTENT always does.
        !vertical && parentMode != MeasureSpec.UNSPECIFIED ->
            MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST)
        else -> MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            layoutChild(child)
        }
    }

    private fun layoutChild(child: View) {
        val lp = child.layoutParams as LayoutParams
        // On an axis that ignores scrolling the current offset is added, so the child lands at its
        // viewport position; for example, x 20 with scrollX 500 lays out at 520 plus padding,
        // which shows at 20.
        val left = paddingLeft + lp.x + lp.leftMargin + if (lp.ignoreScrollingX) scrollX else 0
        val top = paddingTop + lp.y + lp.topMargin + if (lp.ignoreScrollingY) scrollY else 0
        child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Children that ignore scrolling on an axis move with the offset, so they stay put on
        // screen.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Skips children without this class's params instead of failing the cast.
            val lp = child.layoutParams as? LayoutParams ?: continue
            // Moves by the change in offset; for example, scrolling from 100 to 160 moves the
            // child 60 to the right, keeping its place on screen.
            if (lp.ignoreScrollingX) child.offsetLeftAndRight(l - oldl)
            if (lp.ignoreScrollingY) child.offsetTopAndBottom(t - oldt)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A running animation is left alone; otherwise, after a resize the offset may lie past the
        // new largest offset, so it is pulled back into range.
        if (!isScrolling) {
            val x = clampScrollX(scrollX)
            val y = clampScrollY(scrollY)
            if (x != scrollX || y != scrollY) scrollTo(x, y)
        }
    }

    // Drawing and focus

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // Without a delegate the child draws as usual; with one, the delegate gets a lambda that
        // calls the superclass drawChild.
        val delegate = drawChildDelegate ?: return super.drawChild(canvas, child, drawingTime)
        return delegate.drawChild(canvas, child, drawingTime) { c, v, t -> super.drawChild(c, v, t) }
    }

    override fun focusSearch(focused: View, direction: Int): View? {
        val delegate = onFocusSearchDelegate ?: return super.focusSearch(focused, direction)
        return delegate.focusSearch(focused, direction)
    }

    /**
     * When the scroll view itself has focus (its content takes none), the D-pad scrolls the
     * content by a third of the viewport. A key that cannot scroll any further is not consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (isFocused) {
            // Integer division; for example, a viewport 900 wide moves 300 per key.
            val stepX = viewportWidth() / 3
            val stepY = viewportHeight() / 3
            val (dx, dy) = when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> 0 to -stepY
                KeyEvent.KEYCODE_DPAD_DOWN -> 0 to stepY
                KeyEvent.KEYCODE_DPAD_LEFT -> -stepX to 0
                KeyEvent.KEYCODE_DPAD_RIGHT -> stepX to 0
                else -> 0 to 0
            }
            if (dx != 0 || dy != 0) {
                // Builds on the animation's target, not the current offset, so quick repeated
                // presses add up instead of restarting from mid-scroll.
                val x = clampScrollX(postAnimationScrollOffsetX + dx)
                val y = clampScrollY(postAnimationScrollOffsetY + dy)
                // Compared after clamping, so a key at the content edge falls through to super.
                if (x != postAnimationScrollOffsetX || y != postAnimationScrollOffsetY) {
                    scrollToPosition(x, y, KEY_SCROLL_DURATION_MS)
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops updates from scrolling a detached view, and the listener gets
        // onScrollCancelled.
        cancelScrollAnimation()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val KEY_SCROLL_DURATION_MS = 200L
    }
}
