/*
 * A horizontal RecyclerView row that shows one channel's airings as SpanViews and keeps its scroll
 * position and focus in step with the coordinator of the enclosing ScheduleView. Up and down focus
 * moves use the default search and then scroll the grid until the chosen span or timeline cell is
 * visible enough. Left, right, forward and backward moves are worked out by adapter position, and
 * the grid scrolls one block when the target is not bound, is barely visible or is unchanged. On
 * attach and on each scroll, resetScrollOffset puts the span at the grid's current scroll time in
 * place, and a one-shot layout listener then refreshes each child's visible area. Focus state
 * carries across calls in pendingFocusPosition and previouslyFocusedSpan: the first is set for
 * leftward moves and consumed in onViewAdded, and the second is recorded by a global focus
 * listener and used to restore focus.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.AbstractScheduleRow
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleCoordinator
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleGridView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.span.SpanView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.timeline.TimelineRow
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.timeline.TimelineView
import com.raltania.tablo.ui.children
import com.raltania.tablo.ui.findFirstParentWithType
import com.raltania.tablo.ui.focusDirectionString
import com.raltania.tablo.ui.isChildOf
import java.util.Date
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import timber.log.Timber

/**
 * Needs an ancestor ScheduleView, and most members reach it through scheduleView, which throws
 * when there is none.
 */
class LineupView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : AbstractScheduleRow(context, attrs, defStyle) {

    /**
     * Adapter position that should take focus once its view is added. It is set only by leftward
     * or backward moves whose target is not bound yet, and it is cleared when focus lands outside
     * this row.
     */
    private var pendingFocusPosition: Int? = null
    /**
     * Span that last held focus inside this row, so that onRequestFocusInDescendants can return
     * focus to the same airing.
     */
    private var previouslyFocusedSpan: ScheduleGridView.Span? = null

    init {
        // With no item animator, adapter changes update the children without animation.
        itemAnimator = null
    }

    /**
     * Null when no adapter is set or the adapter is another type, and resetScrollOffset then
     * treats the row as having no channel.
     */
    val lineupAdapter: ChannelLineupAdapter?
        get() = adapter as? ChannelLineupAdapter

    /**
     * Resolved through the parent chain on every access, so it throws whenever the row is not
     * inside a ScheduleView.
     */
    private val scheduleView: ScheduleView
        get() = findFirstParentWithType(
                type = ScheduleView::class.java
        ) ?: throw IllegalStateException("TimelineRow is not attached to a ChannelLineupView")

    override fun focusSearch(
            focused: View?,
            direction: Int
    ): View? {
        Timber.d("focusSearch(): focused = $focused, direction = $direction")
        // Vertical moves leave this row, so the default search picks the view and this code only
        // scrolls horizontally to make the picked span or timeline cell visible enough.
        if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
            val view = super.focusSearch(focused, direction)
            if (view != null) {
                val spanView = view
                        .findFirstParentWithType(SpanView::class.java)
                // The scroll is done by the row that holds the found span, which can be a
                // different LineupView than this one.
                if (spanView != null && !scheduleView.hasMinVisibilityX(spanView)) {
                    spanView.findFirstParentWithType(LineupView::class.java)
                            ?.scrollToMinimumVisibility(spanView)
                            ?: throw IllegalStateException("SpanView not attached to LineupView")
                } else {
                    view.findFirstParentWithType(TimelineView::class.java)?.let { timelineView ->
                        if (!scheduleView.hasMinVisibilityX(timelineView)) {
                            timelineView
                                    .findFirstParentWithType(TimelineRow::class.java)
                                    ?.scrollToMinimumVisibility(timelineView)
                                    ?: throw IllegalStateException(
                                            "TimelineView not attached to TimelineRow"
                                    )
                        }
                    }
                }
            }
            return view
        } else {
            // Horizontal and tab-order moves are resolved by adapter position within this row, and
            // a focused view outside any SpanView is treated as an error.
            val focusedView: SpanView = when (focused) {
                null -> null
                else -> focused.findFirstParentWithType(
                        type = SpanView::class.java
                )
            } ?: throw IllegalStateException("Focused View is not attached to a SpanView")

            val focusedPosition: Int = getChildAdapterPosition(focusedView)

            // Example: focused at position 3, LEFT gives 2 and RIGHT gives 4, while at position 0
            // LEFT stays at 0, so the target is the focused view itself. The upper bound is
            // itemCount, and unknown directions fall back to position 0.
            val nextPosition: Int = when (direction) {
                View.FOCUS_BACKWARD -> max(a = 0, b = focusedPosition - 1)
                View.FOCUS_FORWARD -> min(
                        a = adapter?.itemCount ?: 0,
                        b = focusedPosition + 1
                )
                View.FOCUS_LEFT -> max(a = 0, b = focusedPosition - 1)
                View.FOCUS_RIGHT -> min(
                        a = adapter?.itemCount ?: 0,
                        b = focusedPosition + 1
                )
                else -> {
                    Timber.d("Unknown Direction: ${focusDirectionString(direction)}")
                    0
                }
            }

            // Holds the time returned by a one-block scroll, or null when no scroll was made, and
            // later moves the focus cursor when no target view exists.
            val scrolledToTime: Long?
            val target: SpanView? = when (val holder = findViewHolderForAdapterPosition(nextPosition)) {
                null -> {
                    // The target isn't laid out yet; focus it from onViewAdded once scrolled into view
                    scrolledToTime = when (direction) {
                        // Only leftward moves record a pending position, so after a rightward
                        // scroll onViewAdded focuses nothing.
                        View.FOCUS_BACKWARD -> {
                            pendingFocusPosition = nextPosition
                            scheduleView.scrollLeftByBlocks(1)
                        }
                        View.FOCUS_FORWARD -> scheduleView.scrollRightByBlocks(1)
                        View.FOCUS_LEFT -> {
                            pendingFocusPosition = nextPosition
                            scheduleView.scrollLeftByBlocks(1)
                        }
                        View.FOCUS_RIGHT -> scheduleView.scrollRightByBlocks(1)
                        else -> null
                    }
                    // Returning null from focusSearch leaves the current focus where it is.
                    null
                }
                else -> {
                    val targetSpanView = holder.itemView as SpanView
                    scrolledToTime = when {
                        // The grid scrolls one block when the target is too little visible or when
                        // clamping left the position unchanged, so a press at the first or last
                        // item still moves through time.
                        !hasMinVisibilityX(targetSpanView) ||
                                targetSpanView == focusedView ->
                            when (direction) {
                                View.FOCUS_BACKWARD -> scheduleView.scrollLeftByBlocks(1)
                                View.FOCUS_FORWARD -> scheduleView.scrollRightByBlocks(1)
                                View.FOCUS_LEFT -> scheduleView.scrollLeftByBlocks(1)
                                View.FOCUS_RIGHT -> scheduleView.scrollRightByBlocks(1)
                                else -> null
                            }
                        else -> null
                    }
                    targetSpanView
                }
            }

            val scheduleCoordinator = scheduleView.coordinator
            // Turns the grid's horizontal scroll into a time, snaps it with alignToBlock and
            // converts it back to pixels from the schedule start. A result of zero or less means
            // the aligned view begins at or before the schedule start.
            val firstVisibleTime: Long = (scheduleCoordinator.scheduleData.startDate.time +
                    scheduleCoordinator.configuration.pxToMillis(
                            scheduleCoordinator.scrollOffsetHorizontal
                    )).toLong()
            val alignedTime: Long = scheduleCoordinator.configuration
                    .alignToBlock(Date(firstVisibleTime))
                    .time
            val scrollOffset: Int = Math.rint(
                    scheduleCoordinator.configuration.utcMillisToAbsoluteGridPx(
                            scheduleCoordinator.scheduleData.startDate.time,
                            alignedTime
                    )
            ).toInt()

            return when {
                // At the schedule start with no move possible inside the row, the default search
                // chooses the next view, which may lie outside this row.
                target == focusedView && scrollOffset <= 0 -> {
                    Timber.d("focusSearch() super.focusSearch(focused, direction)")
                    val result = super.focusSearch(focused, direction)
                    Timber.d("focusSearch() result = $result")
                    result
                }
                else -> {
                    // The focus cursor follows the target span when one was found, and otherwise
                    // the time returned by the scroll.
                    if (target != null) {
                        scheduleView.updateFocusCursorTime(target, direction)
                    } else if (scrolledToTime != null) {
                        scheduleView.updateFocusCursorTime(scrolledToTime)
                    }
                    Timber.d("focusSearch() target = $target")
                    target
                }
            }
        }
    }

    /**
     * True when the span overlaps the visible time window by at least 75% of a block, or by its
     * full duration if shorter. The window is the coordinator's scroll offset plus this row's
     * measured width, both turned into milliseconds. Example with 30-minute blocks: the threshold
     * is 22.5 minutes, so a 10-minute span must be fully visible and a 60-minute span showing 20
     * minutes fails.
     */
    private fun hasMinVisibilityX(spanView: SpanView) =
            spanView.let {
                val scheduleCoordinator = scheduleView.coordinator
                val span = it.span ?: throw IllegalStateException("SpanView has null span")
                val visibleStart: Long = scheduleCoordinator.scheduleData.startDate.time +
                        scheduleCoordinator.configuration
                                .pxToMillis(scheduleCoordinator.scrollOffsetHorizontal).toLong()
                val visibleEnd: Long = visibleStart +
                        scheduleCoordinator.configuration.pxToMillis(measuredWidth).toLong()
                val maxStart = max(span.start.time, visibleStart)
                val minEnd = min(span.end.time, visibleEnd)
                val intervalDiff = max(0L, minEnd - maxStart)
                intervalDiff >= Math.rint(
                        min(
                                b = span.durationMs.toDouble(),
                                a = scheduleCoordinator.configuration.blockDurationMs * 0.75
                        )
                ).toLong()
            }

    override fun onRequestFocusInDescendants(
            direction: Int,
            previouslyFocusedRect: Rect?
    ): Boolean {
        Timber.d(
                "onRequestFocusInDescendants(): direction = ${focusDirectionString(direction)}, " +
                        "previouslyFocusedRect = $previouslyFocusedRect"
        )

        // First tries the laid-out child whose Airing has the same airingPath as the last focused
        // span. Non-Airing spans are never matched here.
        previouslyFocusedSpan?.let { span ->
            if (span is ScheduleGridView.Span.Airing) {
                val airingPath = span.airingData.airingPath
                children
                        .filter { it is SpanView }
                        .map { it as SpanView }
                        .firstOrNull { spanView ->
                            val candidate = spanView.span
                            candidate is ScheduleGridView.Span.Airing &&
                                    candidate.airingData.airingPath == airingPath
                        }
                        ?.let { spanView ->
                            spanView.requestFocus(direction, previouslyFocusedRect)
                            return true
                        }
            }
        }

        // Otherwise it focuses the laid-out span that covers the focus cursor time, using the
        // schedule start when the cursor is earlier. A span covers t when start <= t < end, so a
        // span ending exactly at the cursor is skipped.
        val focusCursorTime = scheduleView.focusCursorUtcTimeMs
        val utcTimeMs = when {
            focusCursorTime >= scheduleView.coordinator.scheduleData.startDate.time -> {
                scheduleView.focusCursorUtcTimeMs
            }
            else -> scheduleView.coordinator.scheduleData.startDate.time
        }
        children
                .filter { it is SpanView }
                .map { it as SpanView }
                .filter { it.span != null }
                .firstOrNull { spanView ->
                    val span = spanView.span ?: throw IllegalStateException("Null span")
                    span.start.time <= utcTimeMs && span.end.time > utcTimeMs
                }
                ?.let { spanView ->
                    if (spanView.requestFocus(direction, previouslyFocusedRect)) return true
                }

        // Reached when no span matched or the matched span refused focus.
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Fails at once if the row is attached outside a ScheduleView.
        val scheduleCoordinator = findFirstParentWithType(
                type = ScheduleView::class.java
        )?.coordinator ?: throw IllegalStateException("Not attached to a ScheduleView")

        // The focus listener is active only between attach and detach, and the new or recycled row
        // is lined up with the grid's current horizontal scroll.
        viewTreeObserver.addOnGlobalFocusChangeListener(onGlobalFocusChangeListener)
        resetScrollOffset(scheduleCoordinator = scheduleCoordinator)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        viewTreeObserver.removeOnGlobalFocusChangeListener(onGlobalFocusChangeListener)
    }

    override fun onScrolled(
            dx: Int,
            dy: Int
    ) {
        // Drops any layout listener still pending from an earlier alignment, since
        // resetScrollOffset may add a fresh one.
        viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        super.onScrolled(dx, dy)

        val scheduleCoordinator = scheduleView.coordinator

        resetScrollOffset(scheduleCoordinator = scheduleCoordinator)
        updateChildVisibleArea()

        // Each span is laid out again after its visible area has been updated.
        children.filter { it is SpanView }.map { it as SpanView }.forEach { spanView ->
            spanView.requestLayout()
        }
    }

    /**
     * Turns the coordinator's horizontal scroll into a time, finds this channel's span at that
     * time and scrolls the layout manager to it with a pixel offset. The span index is used
     * directly as the adapter position, so the adapter's items must follow the order of the
     * channel's timeline.
     */
    fun resetScrollOffset(scheduleCoordinator: ScheduleCoordinator) {
        val scheduleData = scheduleCoordinator.scheduleData
        val scrollOffsetHorizontal = scheduleCoordinator.scrollOffsetHorizontal
        val utcTimeMs: Long = scheduleData.startDate.time +
                scheduleCoordinator.configuration
                        .pxToMillis(scrollOffsetHorizontal)
                        .toLong()

        val spanIndex = lineupAdapter?.channel?.let { channel ->
            scheduleCoordinator.findSpanIndexAtTime(channel, utcTimeMs)
        } ?: -1

        val channelIndex = lineupAdapter
                ?.channel
                ?.let { channel -> scheduleCoordinator.findIndexOfChannel(channel) }
                ?: -1

        // Both indices come from the coordinator, and a negative value for either means there is
        // no starting span.
        val startScheduleSpan: ScheduleGridView.Span? =
                when {
                    lineupAdapter == null ||
                            lineupAdapter?.channel == null ||
                            channelIndex < 0 ||
                            spanIndex < 0 -> null
                    else -> scheduleData.lineups[channelIndex].timeline[spanIndex]
                }

        when (startScheduleSpan) {
            // With no adapter, channel or matching span, the row simply shows its first item.
            null -> layoutManager?.scrollToPosition(0)
            else -> {
                val scheduleStart: Long = scheduleData.startDate.time
                // Spans that begin before the schedule start are measured from the schedule start.
                // Example: the grid is scrolled 150 px and the span starts at 100 px, giving a
                // nudge of -50, so the item sits 50 px past the row's left edge.
                val spanStart: Long = if (startScheduleSpan.start.time < scheduleStart) {
                    scheduleStart
                } else {
                    startScheduleSpan.start.time
                }
                val spanAbsolutePxStart: Double = scheduleCoordinator.configuration
                        .utcMillisToAbsoluteGridPx(scheduleStart, spanStart)
                val scrollNudgeOffset: Double = spanAbsolutePxStart - scrollOffsetHorizontal

                // Registered before scrolling so that updateChildVisibleArea runs once after the
                // resulting layout.
                viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
                (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(
                                spanIndex,
                                Math.rint(scrollNudgeOffset).toInt())
                        ?: throw IllegalStateException("LayoutManager is not a LinearLayoutManager")
            }
        }
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)

        // Used only for the log message below.
        val stateName = when (state) {
            RecyclerView.SCROLL_STATE_IDLE -> "SCROLL_STATE_IDLE"
            RecyclerView.SCROLL_STATE_DRAGGING -> "SCROLL_STATE_DRAGGING"
            RecyclerView.SCROLL_STATE_SETTLING -> "SCROLL_STATE_SETTLING"
            else -> "Unknown SCROLL_STATE"
        }

        Timber.d("onScrollStateChanged(): state = $stateName")
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)

        val view = child as? SpanView
        // Completes a pending leftward move. When the view bound at the pending position is added,
        // it takes focus and the cursor follows it, and clearing the pending position first makes
        // this happen only once.
        if (view != null && pendingFocusPosition != null) {
            val viewPosition = getChildAdapterPosition(view)
            if (pendingFocusPosition?.equals(viewPosition) == true) {
                pendingFocusPosition = null
                view.requestFocus(View.FOCUS_LEFT)
                scheduleView.updateFocusCursorTime(child, View.FOCUS_LEFT)
            }
        }
    }

    override fun removeDetachedView(
            child: View,
            animate: Boolean
    ) {
        // Focus is checked before removal. If the removed child held it, focus goes back to the
        // ScheduleView.
        val shouldRequestFocus = child.hasFocus()
        super.removeDetachedView(child, animate)
        if (shouldRequestFocus) {
            scheduleView.requestFocus()
        }
    }

    private val onGlobalLayoutListener = object :
            ViewTreeObserver.OnGlobalLayoutListener {
        // One-shot: it removes itself before refreshing the children.
        override fun onGlobalLayout() {
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            updateChildVisibleArea()
        }
    }

    internal fun updateChildVisibleArea() {
        // Children that are not SpanViews are skipped.
        children.filter { it is SpanView }.map { it as SpanView }.forEach { spanView ->
            spanView.updateVisibleArea()
        }
    }

    /**
     * Listens to focus changes across the whole window. Focus landing inside this row records its
     * span, and focus landing anywhere else clears pendingFocusPosition. A null new focus, or a
     * focused view in this row that is not inside a SpanView, changes nothing.
     */
    private val onGlobalFocusChangeListener =
            ViewTreeObserver.OnGlobalFocusChangeListener { _: View?, new: View? ->
                new?.let { newView ->
                    if (newView.isChildOf(this)) {
                        val target = newView.findFirstParentWithType(
                                type = SpanView::class.java
                        )
                        target?.let {
                            previouslyFocusedSpan = it.span
                                    ?: throw IllegalStateException("SpanView is bound but has null Span!")
                        }
                    } else {
                        pendingFocusPosition = null
                    }
                }
            }

    /**
     * Scrolls by whole blocks until the span meets the same threshold as hasMinVisibilityX. It
     * scrolls left when the span starts before the visible window and right otherwise. Example
     * with 30-minute blocks: a span showing 5 minutes falls 17.5 minutes short, which is about
     * 0.58 blocks and rounds up to 1 block. A span that already meets the threshold scrolls by 0
     * blocks.
     */
    internal fun scrollToMinimumVisibility(view: SpanView) {
        val scheduleCoordinator: ScheduleCoordinator = scheduleView.coordinator
        val span = view.span ?: throw IllegalStateException("SpanView has null span")
        val visibleStart: Long = scheduleCoordinator.scheduleData.startDate.time +
                scheduleCoordinator.configuration
                        .pxToMillis(scheduleCoordinator.scrollOffsetHorizontal).toLong()
        val visibleEnd: Long = visibleStart +
                scheduleCoordinator.configuration.pxToMillis(measuredWidth).toLong()
        val maxStart = max(span.start.time, visibleStart)
        val minEnd = min(span.end.time, visibleEnd)
        val intervalDiff = max(0L, minEnd - maxStart)
        val diff = max(
                a = 0L,
                b = Math.rint(
                        min(
                                b = span.durationMs.toDouble(),
                                a = scheduleCoordinator.configuration.blockDurationMs * 0.75
                        )
                ).toLong() - intervalDiff
        )
                .toDouble() / scheduleCoordinator.configuration.blockDurationMs

        val leftBlocks = ceil(diff).toInt()
        if (span.start.time < visibleStart) {
            scheduleView.scrollLeftByBlocks(leftBlocks)
        } else {
            scheduleView.scrollRightByBlocks(leftBlocks)
        }
    }

    private fun scrollHorizontallyToOffset(pxOffset: Int) {
        // Looks up the ScheduleView again on each call and throws its own message when there is
        // none, then hands the offset over unchanged.
        val parentScheduleView = findFirstParentWithType(type = ScheduleView::class.java)
                ?: throw IllegalStateException("ChannelLineupView must be a child of ScheduleView.")
        parentScheduleView.scrollHorizontallyToOffset(offset = pxOffset)
    }

    private fun scrollHorizontallyToTime(utcTimeMs: Long) {
        // Same lookup as the pixel variant, but it forwards a UTC time in milliseconds instead.
        val parentScheduleView = findFirstParentWithType(type = ScheduleView::class.java)
                ?: throw IllegalStateException("ChannelLineupView must be a child of ScheduleView.")
        parentScheduleView.scrollHorizontallyToTime(utcTimeMs = utcTimeMs)
    }
}
