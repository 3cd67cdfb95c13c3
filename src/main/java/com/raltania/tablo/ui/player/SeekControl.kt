/*
 * Draws a horizontal seek track and turns touches on it into playback positions. Every drawn x
 * comes from xForPosition and every touch maps back through positionForX, both over the same inset
 * track span, so a drawn point and a touched point agree. Each settable property invalidates the
 * view, and onDraw layers the track, buffered range, played range, cuts and thumb in that order. A
 * touch sends onTouchBegin, then position updates (each reported through onSeekChanged when the
 * value really changes), then onTouchEnd, and keeps the parent from taking the gesture meanwhile.
 */
package com.raltania.tablo.ui.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.raltania.tablo.model.objects.player.CutInfo
import kotlin.math.max
import kotlin.math.min

/**
 * A seek bar for the player: a track with the buffered range, the played range and the commercial
 * cuts, and a thumb the user drags. The position changes while dragging; the listener hears each
 * change, and when a touch begins and ends.
 */
class SeekControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnSeekChangedListener {
        fun onSeekChanged(seekControl: SeekControl)
        fun onTouchBegin()
        fun onTouchEnd()
    }

    var seekChangedListener: OnSeekChangedListener? = null

    /**
     * Setting the same value returns early, so onSeekChanged fires only on a real change, and a
     * drag that stays on the same millisecond reports nothing. Sets made by code notify the
     * listener as well, not only touches.
     */
    var position: Long = 0L
        set(value) {
            if (field == value) return
            field = value
            invalidate()
            seekChangedListener?.onSeekChanged(this)
        }

    /**
     * A negative duration is stored as 0, which draws every position at the left end and maps
     * every touch to 0.
     */
    var duration: Long = 0L
        set(value) {
            field = max(0L, value)
            invalidate()
        }

    var bufferedPosition: Long = 0L
        set(value) {
            field = value
            invalidate()
        }

    /** Cuts are drawn brighter when they are skipped automatically. */
    var autoSkipEnabled: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var commercialCutInfo: CutInfo? = null
        set(value) {
            field = value
            invalidate()
        }

    var shouldShowThumb: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val trackHeight = 4f * density
    private val thumbRadius = 8f * density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(0x4D, 0xFF, 0xFF, 0xFF) }
    private val bufferedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(0x99, 0xFF, 0xFF, 0xFF) }
    private val playedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x2D, 0x9C, 0xDB) }
    private val cutPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val rect = RectF()

    private var isTouching = false

    /**
     * The track is inset by the thumb radius on each side, so a thumb centered at either end stays
     * inside the view.
     */
    private val trackLeft get() = paddingLeft + thumbRadius
    private val trackRight get() = width - paddingRight - thumbRadius
    private val trackWidth get() = max(0f, trackRight - trackLeft)

    /**
     * Maps a time in ms to an x clamped to the track. Example: padding 0, width 300 px and density
     * 2 give thumbRadius 16 and a track from 16 to 284 (width 268); position 30000 of duration
     * 60000 is fraction 0.5, so x = 16 + 134 = 150.
     */
    private fun xForPosition(positionMs: Long): Float {
        if (duration <= 0L) return trackLeft
        val fraction = min(1f, max(0f, positionMs.toFloat() / duration))
        return trackLeft + fraction * trackWidth
    }

    /**
     * Inverse of xForPosition, truncated to whole ms: x = 150 on that track gives 134 / 268 = 0.5,
     * which is 30000 of 60000. Touches past either end clamp to 0 or to duration, and a zero-width
     * track yields 0.
     */
    private fun positionForX(x: Float): Long {
        if (trackWidth <= 0f) return 0L
        val fraction = min(1f, max(0f, (x - trackLeft) / trackWidth))
        return (fraction * duration).toLong()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height fits the thumb's diameter plus vertical padding; resolveSize still honors an
        // exact or at-most height from the parent.
        val desiredHeight = (thumbRadius * 2).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val top = centerY - trackHeight / 2
        val bottom = centerY + trackHeight / 2

        rect.set(trackLeft, top, trackRight, bottom)
        canvas.drawRect(rect, trackPaint)

        // The buffered bar runs to the larger of position and bufferedPosition, so it never ends
        // short of the played bar drawn over it.
        rect.set(trackLeft, top, xForPosition(max(position, bufferedPosition)), bottom)
        canvas.drawRect(rect, bufferedPaint)

        rect.set(trackLeft, top, xForPosition(position), bottom)
        canvas.drawRect(rect, playedPaint)

        // Cuts are painted after the played bar so they stay visible over it; without auto-skip
        // they use a translucent form of the same color.
        cutPaint.color = if (autoSkipEnabled) Color.rgb(0xF2, 0xC9, 0x4C) else Color.argb(0x80, 0xF2, 0xC9, 0x4C)
        commercialCutInfo?.cuts?.forEach { cut ->
            rect.set(xForPosition(cut.startMs), top, xForPosition(cut.endMs), bottom)
            canvas.drawRect(rect, cutPaint)
        }

        // The thumb also shows during a drag even when shouldShowThumb is false.
        if (shouldShowThumb || isTouching) {
            canvas.drawCircle(xForPosition(position), centerY, thumbRadius, thumbPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false for a disabled control leaves the gesture to other views.
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isTouching = true
                // Keeps an ancestor, such as a scrolling container, from intercepting the MOVE
                // events that follow.
                parent?.requestDisallowInterceptTouchEvent(true)
                // onTouchBegin is sent before the jump to the touched point, so the listener knows
                // the next onSeekChanged comes from the user.
                seekChangedListener?.onTouchBegin()
                position = positionForX(event.x)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                position = positionForX(event.x)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only UP moves the position; a CANCEL ends the drag wherever the last MOVE left
                // it.
                if (event.actionMasked == MotionEvent.ACTION_UP) position = positionForX(event.x)
                isTouching = false
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                seekChangedListener?.onTouchEnd()
            }
        }
        // Consuming every event, the DOWN included, is what makes the view receive the MOVE and UP
        // that follow.
        return true
    }
}
