/*
 * Shows a trick-play thumbnail frame that slides along the bottom of the layout in proportion to
 * playback progress, with the image taken from the current Bif for the current timestamp. Setting
 * the timestamp or the duration recomputes the frame's fractional position and requests layout,
 * and onMeasure turns that fraction into a left margin. Setting the Bif either refreshes the
 * thumbnail or fades the frame out. Toggling trickPlayVisible runs a short alpha fade that starts
 * from the frame's current alpha.
 */
package com.raltania.tablo.mobile.ui.player.playback.trickplay

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout

import com.raltania.common.utils.MathUtil
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.ui.player.bif.Bif

import kotlin.math.roundToInt

import timber.log.Timber

class PlayerTrickLayout : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Any change recomputes the position fraction; a duration of zero or less pins the frame at
     * the left edge.
     */
    var durationMs: Long = 0
        set(value) {
            field = value
            updateFrameViewPosition()
        }
    private val frameView = PlayerTrickPlayFrame(context)
    // Mirrors the frame view's timestamp and refreshes the thumbnail and its position on change.
    var timestampMs by alias(frameView::timestampMs) { _, newM ->
        updateFrameViewImageForTimestamp(newM)
        updateFrameViewPosition()
    }
    /**
     * Assigning the same Bif again is ignored. A null Bif fades the frame out but leaves
     * trickPlayVisible and the last bitmap unchanged.
     */
    var bif: Bif? = null
        set(value) {
            if (value == field) { return }
            field = value

            updateViewForBif(value)
        }
    /**
     * Every assignment restarts the fade, even when the value is the same as before.
     */
    var trickPlayVisible: Boolean = false
        set(value) {
            field = value
            if (value) {
                showTrickPlayAnimated()
            } else {
                hideTrickPlayAnimated()
            }
        }

    private var trickPlayAnimator: ValueAnimator? = null
    /**
     * This is the timestamp as a fraction of the duration. For example, 30000 of 120000 ms gives
     * 0.25. It is not clamped, so a timestamp past the duration gives a value above 1.
     */
    private var frameViewPositionPercent = 0F

    init {
        addView(frameView)
        (frameView.layoutParams as LayoutParams).gravity = Gravity.START or Gravity.BOTTOM
        // Without clipping, the centred frame can hang past the layout's edges near the start and
        // the end of the timeline.
        clipChildren = false
        clipToPadding = false
    }

    private fun updateViewForBif(bif: Bif?) {
        if (bif == null) {
            hideTrickPlayAnimated()
        } else {
            updateFrameViewImageForTimestamp(timestampMs)
        }
    }

    internal fun updateFrameViewImageForTimestamp(timestampMs: Long) {
        Timber.d("updateFrameViewImageForTimestamp() timestampMs = $timestampMs")
        // With no Bif the frame keeps whatever bitmap it last showed.
        val bif = bif ?: return

        if (bif.isOpen == false) {
            Timber.d("updateFrameViewImageForTimestamp() bif is closed")
            return
        }

        val bitmap = bif.getBitmapForTimestamp(timestampMs)
        frameView.setImageBitmap(bitmap)
    }

    internal fun updateFrameViewPosition() {
        val durationMs = durationMs
        frameViewPositionPercent = if (durationMs > 0) {
            timestampMs.toFloat() / durationMs
        } else {
            0F
        }
        // The margin is only applied in onMeasure, so a new layout pass is needed for the frame to
        // move.
        requestLayout()
    }

    private fun showTrickPlayAnimated() {
        animateTrickPlayVisibility(1F)
    }

    private fun hideTrickPlayAnimated() {
        animateTrickPlayVisibility(0F)
    }

    private fun animateTrickPlayVisibility(to: Float) {
        // Starting from the current alpha lets a fade that interrupts another one continue without
        // a jump.
        val from = frameView.alpha

        // The previous animator is cancelled so that two fades never update the alpha at the same
        // time.
        trickPlayAnimator?.cancel()
        // The animator always runs from 0 to 1 over 150 ms, and its fraction is interpolated
        // between from and to.
        trickPlayAnimator = ValueAnimator.ofFloat(0F, 1F).apply {
            addUpdateListener { animator ->
                val f = MathUtil.lerp(from, to, animator.animatedFraction)
                frameView.alpha = f

                // On the final frame the listener removes itself and clears the field, so a
                // finished animator is not kept.
                if (animator.animatedFraction >= 1F) {
                    animator.removeAllUpdateListeners()
                    trickPlayAnimator = null
                }
            }
            duration = 150
            start()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = measuredWidth
        val fwPercent = frameViewPositionPercent
        val fw = frameView.measuredWidth

        // For example, a width of 1000, a fraction of 0.25 and a frame width of 200 give fx = 250
        // and a margin of 150. The frame width is read after super.onMeasure so that it has
        // already been measured.
        val fx = width * fwPercent

        // Centre the frame view horizontally on the current playback position.
        (frameView.layoutParams as LayoutParams).leftMargin = (fx - (fw / 2F)).roundToInt()
    }
}
