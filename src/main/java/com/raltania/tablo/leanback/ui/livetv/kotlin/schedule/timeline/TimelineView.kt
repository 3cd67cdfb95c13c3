/*
 * Shows one labelled cell of a schedule timeline: the start time of a block or the date of a day,
 * depending on the format. When placed inside a ScheduleView, the cell takes its width from the
 * coordinator by converting a duration in milliseconds to pixels. updateVisibleArea works out the
 * same duration and passes it to the coordinator to set the padding of the visible area. The item
 * and format setters redraw the label only when the value changes. A focus listener is attached to
 * the inner content while the view is in a window.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.timeline

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleView
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.findFirstParentWithType
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter

import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.max

class TimelineView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, LAYOUT_RESOURCE_ID, this)
    }

    /**
     * Defaults to a 30-minute item starting now. The setter stores first, then compares with
     * equality (==), so an equal item leaves the label untouched.
     */
    var item = TimelineAdapter.Item(Date(), TimeUnit.MINUTES.toMillis(30))
        set(value) {
            val oldValue = field
            field = value
            if (value == oldValue) return
            updateLabel()
        }

    /**
     * Compared by identity (===), so the label is redrawn only when a different format instance is
     * set.
     */
    var format : TimelineAdapter.Format = TimelineAdapter.Format.Block
        set(value) {
            val oldValue = field
            field = value
            if(value === oldValue) return
            updateLabel()
        }

    private val content: ViewGroup by findView(R.id.content)
    private val label: TextView by findView(R.id.label)

    /**
     * Kept as a field so the same instance is set on attach and cleared on detach.
     */
    private val focusChangeListener = OnFocusChangeListener { _, hasFocus -> onContentFocusChanged(hasFocus) }

    /**
     * Runs after the first init block has inflated the layout, so content can be found in the
     * inflated children.
     */
    init {
        content.isFocusable = true
    }

    private fun updateLabel() {
        when (format) {
            TimelineAdapter.Format.Block -> label.text = DisplayFormatter.formattedTime(item.start)
            TimelineAdapter.Format.Day -> label.text = DisplayFormatter.formattedDate(item.start)
        }
    }

    private fun onContentFocusChanged(hasFocus : Boolean) {

    }

    /**
     * Outside a ScheduleView the default measurement is used, so the view still lays out without a
     * coordinator.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parent = this.findFirstParentWithType(ScheduleView::class.java)
        if (parent == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        val coordinator = parent.coordinator

        val windowStart = coordinator.scheduleData.startDate

        // Day width for a day that began before the window: if the window starts 3 h after the
        // block-aligned start of day, the width is 24 h − 3 h = 21 h. The max(0, …) stops the
        // result from going above one day.
        val futureTimeThreshold = when (format) {
            TimelineAdapter.Format.Block -> coordinator.configuration.blockDurationMs
            TimelineAdapter.Format.Day -> {
                if (item.start.time > windowStart.time) {
                    TimeUnit.DAYS.toMillis(1)
                } else {
                    val alignedStartOfDay = coordinator.configuration.blockAlignedStartOfDay()

                    val pastTimeWithinADay = max(0, windowStart.time - alignedStartOfDay.time)
                    TimeUnit.DAYS.toMillis(1) - pastTimeWithinADay
                }
            }
        }

        // Math.rint rounds to the nearest whole pixel, with halves going to even (150.5 → 150).
        // EXACTLY forces this width whatever the parent offers.
        val width = Math.rint(coordinator.configuration.millisToPx(futureTimeThreshold)).toInt()

        super.onMeasure(
            MeasureSpec.makeMeasureSpec(
                width,
                MeasureSpec.EXACTLY
            ), heightMeasureSpec
        )
    }

    fun updateVisibleArea() {
        val parent = this.findFirstParentWithType(ScheduleView::class.java) ?: return
        val coordinator = parent.coordinator
        val windowStart = coordinator.scheduleData.startDate

        // Must match the duration used in onMeasure so the padding lines up with the measured
        // width.
        val futureTimeThreshold = when (format) {
            TimelineAdapter.Format.Block -> coordinator.configuration.blockDurationMs
            TimelineAdapter.Format.Day -> {
                if (item.start.time > windowStart.time) {
                    TimeUnit.DAYS.toMillis(1)
                } else {
                    val alignedStartOfDay = coordinator.configuration.blockAlignedStartOfDay()

                    val pastTimeWithinADay = max(0, windowStart.time - alignedStartOfDay.time)
                    TimeUnit.DAYS.toMillis(1) - pastTimeWithinADay
                }
            }
        }

        // Clamps the start to the window start when the item began earlier, as the first day cell
        // does.
        val timeStart = if (item.start.time >= windowStart.time) item.start else windowStart
        val leftPadding = context.resources.getDimension(R.dimen.schedule_view_timeline_view_padding_horizontal).toInt()
        // Padding is symmetric: left equals right and top equals bottom.
        val rightPadding = leftPadding
        val topPadding = context.resources.getDimension(R.dimen.schedule_view_timeline_view_padding_vertical).toInt()
        val bottomPadding = topPadding

        coordinator.updatePaddingForVisibleArea(
            this, timeStart, futureTimeThreshold, leftPadding, topPadding, rightPadding, bottomPadding,
            coordinator.configuration.blockWidthPx
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is tied to the window lifetime, so a detached view holds no listener on its
        // content.
        content.onFocusChangeListener = focusChangeListener
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        content.onFocusChangeListener = null
    }

    // <editor-fold desc="Companion Object">

    companion object {
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_schedule_timeline
    }
    // </editor-fold>
}
