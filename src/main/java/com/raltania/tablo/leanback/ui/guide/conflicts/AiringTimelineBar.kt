/*
 * Maps the time span in timelineRange linearly onto the view's width and paints each overlap range
 * as a red rectangle at full height, on top of the background. The background is driven by the
 * focus coordinator set on the view. Each range setter invalidates the view, so the next onDraw
 * uses the new values.
 */
package com.raltania.tablo.leanback.ui.guide.conflicts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.FocusAppearanceCoordinator
import com.raltania.tablo.model.dates.DateRange
import java.util.Date

/**
 * Horizontal bar for [timelineRange] whose background follows [focusAppearanceCoordinator], with
 * the [overlapRanges] drawn over it in red.
 */
class AiringTimelineBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val overlapPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.tablo_fill_red)
    }

    /**
     * The setter detaches the view from the previous coordinator before attaching it to the new
     * one, so the view is never registered with two. Assigning null only detaches it.
     */
    var focusAppearanceCoordinator: FocusAppearanceCoordinator? = null
        set(value) {
            field?.removeBackgroundView(this)
            field = value
            value?.addBackgroundView(this)
        }

    /**
     * The default range starts and ends at the epoch, so its span is zero and onDraw paints no
     * overlaps until a real range is set.
     */
    var timelineRange: DateRange = DateRange(Date(0), Date(0))
        set(value) {
            field = value
            invalidate()
        }

    var overlapRanges: List<DateRange> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val start = timelineRange.startDate.time
        val span = timelineRange.endDate.time - start
        // A zero or negative span returns early, which avoids a division by zero and a reversed
        // mapping.
        if (span <= 0) return
        overlapRanges.forEach {
            // For example, a 10:00–12:00 range (span 7,200,000 ms) on a 600 px view with an
            // 11:00–11:30 overlap gives left 300 and right 375. The coordinates are not clamped to
            // 0..width.
            val left = width * (it.startDate.time - start).toFloat() / span
            val right = width * (it.endDate.time - start).toFloat() / span
            canvas.drawRect(left, 0f, right, height.toFloat(), overlapPaint)
        }
    }
}
