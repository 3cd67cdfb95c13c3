/*
 * Keeps one row of timeline items in the schedule grid aligned with the horizontal scroll offset
 * held by the ScheduleCoordinator, and steers D-pad focus across the row and out of it. Horizontal
 * focus moves are resolved by adapter position. If the target item is already laid out it is
 * returned, and the grid scrolls by a block only when needed. If it is not laid out, the grid
 * scrolls by blocks, and pendingFocusPosition lets onViewAdded focus the item once it is bound.
 * Vertical moves use the default search, then scroll the grid so the new target is minimally
 * visible. A global focus listener remembers the last focused item, so focus re-entering the row
 * can return to an item with the same start time.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.timeline

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.annotation.AttrRes
import androidx.recyclerview.widget.LinearLayoutManager
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.AbstractScheduleRow
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleCoordinator
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.LineupView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.span.SpanView
import com.raltania.tablo.ui.children
import com.raltania.tablo.ui.extensions.isBack
import com.raltania.tablo.ui.findFirstParentWithType
import com.raltania.tablo.ui.focusDirectionString
import com.raltania.tablo.ui.isChildOf
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import timber.log.Timber

/**
 * A single row in the timeline.
 */
@Suppress("LeakingThis")
class TimelineRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0
) : AbstractScheduleRow(context, attrs, defStyleAttr) {
    /**
     * Adapter position to focus when its view is next added. The Back key sets it to 0, and
     * leftward or backward moves set it when the target is not laid out. It is cleared when
     * onViewAdded consumes it or when focus leaves the row.
     */
    private var pendingFocusPosition: Int? = null
    /**
     * Null when no adapter is set or the adapter is another type. Lookups that depend on it then
     * fall back, for example resetScrollOffset scrolls to position 0.
     */
    private val timelineAdapter get() = adapter as? TimelineAdapter
    /**
     * Resolved by walking the parents on every access, and throws if the row is not inside a
     * ScheduleView, so it may only be used while attached.
     */
    private val scheduleView: ScheduleView
        get() = findFirstParentWithType(ScheduleView::class.java)
            ?: throw IllegalStateException("TimelineRow is not attached to a ChannelLineupView")
    /**
     * Stores the item rather than the view, because the view may be recycled.
     * onRequestFocusInDescendants matches on the item's start time.
     */
    private var previouslyFocusedItem: TimelineAdapter.Item? = null
    /**
     * The offset we're scrolled horizontally, in pixels.
     */
    var scrollOffset = 0
        /**
         * Only onScrolled changes this value, so it stays correct only if every scroll reaches
         * onScrolled.
         */
        private set

    /**
     * Scroll to the specified `offset` position.  The RecyclerView doesn't offer a method for this easily, so we have
     * to do it through our [scrollOffset] var.
     */
    fun scrollTo(offset: Int, smooth: Boolean = false) {
        // Example: target offset 300 with scrollOffset 120 gives a delta of 180, so the row
        // scrolls 180 px to the right.
        val delta = offset - scrollOffset.absoluteValue
        if (smooth) {
            // The animated scroll updates scrollOffset step by step through onScrolled rather than
            // at once.
            smoothScrollBy(delta, 0)
        } else {
            scrollBy(delta, 0)
        }
    }

    override fun onScrolled(dx: Int, dy: Int) {
        when {
            // A call with both deltas zero resets the tracked offset. Any other call accumulates
            // dx.
            dx == 0 && dy == 0 -> scrollOffset = 0
            else -> scrollOffset += dx
        }
        // A real scroll already refreshes the children below, so the one-shot layout listener
        // armed by resetScrollOffset is dropped here.
        viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        updateChildVisibleArea()
    }

    /**
     * Remembers the last focused item in this row so focus can return to it.
     */
    private val onGlobalFocusChangeListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus: View? ->
        when {
            // A null new focus is ignored, which keeps both the remembered item and any pending
            // position.
            newFocus != null -> {
                if (newFocus.isChildOf(this)) {
                    // Focus may land on a descendant inside a TimelineView, so the item comes from
                    // the nearest TimelineView ancestor.
                    val item = newFocus.findFirstParentWithType(TimelineView::class.java)
                    if (item != null) {
                        previouslyFocusedItem = item.item
                    }
                } else {
                    // Focus moved outside this row.
                    pendingFocusPosition = null
                }
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.isBack(0)) {
            val focused = focusedChild.findFirstParentWithType(TimelineView::class.java)
            // Evaluates to false when the focused view, its item or its start is missing. That
            // case takes the scroll-to-start branch.
            val focusedAtStart = focused?.item?.start?.let {
                it <= timelineAdapter?.range?.startDate
            } ?: false
            // Back from an item after the range start scrolls the grid to offset 0 and queues
            // adapter position 0 for focus. Back from the first item moves focus to whatever the
            // schedule view finds to the left.
            if (!focusedAtStart) {
                pendingFocusPosition = 0
                scheduleView.scrollHorizontallyToOffset(0, true)
            } else {
                val view = scheduleView.focusSearch(this, View.FOCUS_LEFT)
                view?.requestFocus(View.FOCUS_LEFT)
            }
            // Back is consumed in both branches, so super never sees it.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (isInEditMode) {
            return
        }

        // Throws when the row is attached outside a ScheduleView.
        val coordinator = findFirstParentWithType(ScheduleView::class.java)?.coordinator
            ?: throw IllegalStateException("Not attached to a ScheduleView")

        // Registered here and removed in onDetachedFromWindow, so the listener only acts while the
        // row is attached.
        viewTreeObserver.addOnGlobalFocusChangeListener(onGlobalFocusChangeListener)

        // A row attached after the grid has scrolled starts at the same time position as the rows
        // already shown.
        resetScrollOffset(coordinator)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        if (isInEditMode) {
            return
        }

        viewTreeObserver.removeOnGlobalFocusChangeListener(onGlobalFocusChangeListener)
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        Timber.d("focusSearch(): focused = $focused, direction = $direction")

        when (direction) {
            // The target may be in another row or in a SpanView. Before the target is returned,
            // its own LineupView or TimelineRow scrolls it to minimum visibility, and that row may
            // not be this one.
            FOCUS_UP, FOCUS_DOWN -> {
                val view = super.focusSearch(focused, direction)
                view?.let {
                    val spanView = it.findFirstParentWithType(SpanView::class.java)
                    when {
                        spanView == null || scheduleView.hasMinVisibilityX(spanView) -> {
                            it.findFirstParentWithType(TimelineView::class.java)
                                ?.let {
                                    when {
                                        !scheduleView.hasMinVisibilityX(it) -> {
                                            (it.findFirstParentWithType(TimelineRow::class.java)
                                                ?: throw IllegalStateException("TimelineView not attached to TimelineRow"))
                                                .scrollToMinimumVisibility(it)
                                        }
                                    }
                                }
                        }
                        else -> {
                            (spanView.findFirstParentWithType(LineupView::class.java)
                                ?: throw IllegalStateException("SpanView not attached to LineupView"))
                                .scrollToMinimumVisibility(spanView)
                        }
                    }
                    return view
                } ?: return null
            }
        }
        // Horizontal and other directions pick the target by adapter position rather than by
        // geometry.
        return run {
            val currentFocusedView = focused?.findFirstParentWithType(TimelineView::class.java)
            // Throws when focus is null or is not inside a TimelineView.
            check(currentFocusedView != null) { "Focused View is not attached to a TimelineView" }

            val currentAbsolutePosition = getChildAdapterPosition(currentFocusedView)
            // Example: from position 5, LEFT gives 4 and RIGHT gives 6. At position 0, LEFT stays
            // at 0, so the target is the current view. RIGHT from the last index clamps to
            // itemCount, where no holder exists, so the scroll-only branch runs. Unknown
            // directions target 0.
            val targetAdapterPosition = when (direction) {
                FOCUS_LEFT -> max(0, currentAbsolutePosition - 1)
                FOCUS_RIGHT -> min(adapter?.itemCount ?: 0, currentAbsolutePosition + 1)
                FOCUS_FORWARD -> min(adapter?.itemCount ?: 0, currentAbsolutePosition + 1)
                FOCUS_BACKWARD -> max(0, currentAbsolutePosition - 1)
                else -> {
                    Timber.d("Unknown Direction: ${focusDirectionString(direction)}")
                    0
                }
            }

            val nextView: TimelineView?
            val scrolledToTimeUtc: Long?
            val holder = findViewHolderForAdapterPosition(targetAdapterPosition)
            if (holder != null) {
                nextView = holder.itemView as TimelineView
                val nextViewHasMinimumVisibility = scheduleView.hasMinVisibilityX(nextView)

                // A target that is visible enough and different from the current view needs no
                // scroll. Otherwise, such as LEFT clamped at position 0 or a target partly
                // off-screen, the grid scrolls one block in the direction of the move. The
                // returned time is used for the focus cursor.
                scrolledToTimeUtc = when {
                    // It will be visible anyways.
                    nextViewHasMinimumVisibility && nextView != currentFocusedView -> null

                    else -> when (direction) {
                        FOCUS_LEFT -> scheduleView.scrollLeftByBlocks(1)
                        FOCUS_RIGHT -> scheduleView.scrollRightByBlocks(1)
                        FOCUS_FORWARD -> scheduleView.scrollRightByBlocks(1)
                        FOCUS_BACKWARD -> scheduleView.scrollLeftByBlocks(1)
                        else -> null
                    }
                }
            } else {
                // The target is not bound yet, so the grid scrolls to bring it in. Day format
                // scrolls a whole day of blocks. For example, 30-minute blocks give 86,400,000 /
                // 1,800,000 = 48 blocks. Other formats scroll 1 block.
                val currentFormat = timelineAdapter?.range?.format
                val blocksToScroll = when (currentFormat) {
                    TimelineAdapter.Format.Day -> {
                        (TimeUnit.DAYS.toMillis(1L) / scheduleView.coordinator.configuration.blockDurationMs).toInt()
                    }
                    else -> 1
                }

                // Only the day format scrolls across spanned blocks.
                val excludeSpannedBlocks = timelineAdapter?.range?.format != TimelineAdapter.Format.Day
                // Only left and backward moves queue the target position for onViewAdded. Right
                // and forward moves queue nothing and return no view.
                scrolledToTimeUtc = when (direction) {
                    FOCUS_LEFT -> {
                        pendingFocusPosition = targetAdapterPosition
                        scheduleView.scrollLeftByBlocks(blocksToScroll, excludeSpannedBlocks)
                    }
                    FOCUS_RIGHT -> {
                        scheduleView.scrollRightByBlocks(blocksToScroll, excludeSpannedBlocks)
                    }
                    FOCUS_FORWARD -> {
                        scheduleView.scrollRightByBlocks(blocksToScroll, excludeSpannedBlocks)
                    }
                    FOCUS_BACKWARD -> {
                        pendingFocusPosition = targetAdapterPosition
                        scheduleView.scrollLeftByBlocks(blocksToScroll, excludeSpannedBlocks)
                    }
                    else -> null
                }
                nextView = null
            }

            val coordinator = scheduleView.coordinator
            // The coordinator's horizontal offset is converted to a time, snapped to a block, and
            // converted back to pixels. A result of 0 or less means the grid sits at its start.
            val offsetTimeUtc =
                (coordinator.scheduleData.startDate.time + coordinator.configuration.pxToMillis(coordinator.scrollOffsetHorizontal)).toLong()
            val alignedTimeUtc = coordinator.configuration.alignToBlock(Date(offsetTimeUtc)).time
            val alignedOffsetPx = round(
                coordinator.configuration.utcMillisToAbsoluteGridPx(coordinator.scheduleData.startDate.time, alignedTimeUtc)
            ).toInt()

            // Staying on the same view at the start of the grid: let the default search leave the row.
            if (nextView == currentFocusedView && alignedOffsetPx <= 0) {
                return super.focusSearch(focused, direction)
            }

            // The cursor follows the returned view when there is one. Otherwise it follows the
            // time the scroll reported. If neither exists, the cursor is unchanged and null is
            // returned.
            if (nextView != null) {
                scheduleView.updateFocusCursorTime(nextView, direction)
            } else if (scrolledToTimeUtc != null) {
                scheduleView.updateFocusCursorTime(scrolledToTimeUtc)
            }
            nextView
        }
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        Timber.d(
            "onRequestFocusInDescendants(): " +
                    "direction = ${focusDirectionString(direction)}, " +
                    "previouslyFocusedRect = $previouslyFocusedRect"
        )

        // The remembered item is matched by start time among the bound children. If no match takes
        // focus, the middle child is tried instead, for example index 3 of 7 children. Without a
        // remembered item, the default search runs.
        previouslyFocusedItem?.let {
            val previouslyFocusedStart = it.start
            val closestChild =
                children.filterIsInstance<TimelineView>().find { it.item.start == previouslyFocusedStart }
            if (closestChild != null && closestChild.requestFocus(direction, previouslyFocusedRect)) {
                return true
            }

            val fallbackChild = getChildAt(childCount / 2)
            if (fallbackChild != null && fallbackChild.requestFocus(direction, previouslyFocusedRect)) {
                return true
            }
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)

        (child as? TimelineView)?.apply {
            // A newly added or rebound child computes its visible area straight away, before any
            // scroll refresh.
            updateVisibleArea()

            if (pendingFocusPosition != null) {
                // The pending position is cleared before focus is requested, so it fires once.
                // FOCUS_LEFT is used whichever path queued it, whether the Back key or a left
                // move.
                val childposition = getChildAdapterPosition(child)
                if (pendingFocusPosition == childposition) {
                    // We've requested specific focus.
                    pendingFocusPosition = null

                    scheduleView.updateFocusCursorTime(child, FOCUS_LEFT)
                    this.requestFocus(FOCUS_LEFT)
                }
            }
        }
    }

    override fun removeDetachedView(child: View, animate: Boolean) {
        // Read before super.removeDetachedView, which takes the child out of the hierarchy.
        val hadFocus = child.hasFocus()
        super.removeDetachedView(child, animate)
        when {
            hadFocus -> run {
                scheduleView.requestFocus()
            }
        }
    }

    /**
     * Only TimelineView children are refreshed. This runs after scrolls and after the first layout
     * that follows resetScrollOffset.
     */
    private fun updateChildVisibleArea() {
        children
            .filterIsInstance<TimelineView>()
            .forEach(TimelineView::updateVisibleArea)
    }

    /**
     * One-shot listener: it removes itself on its first layout pass. resetScrollOffset arms it so
     * children refresh after the positioned layout.
     */
    private val onGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewTreeObserver.removeOnGlobalLayoutListener(this)

            updateChildVisibleArea()
        }
    }

    fun resetScrollOffset(coordinator: ScheduleCoordinator) {
        with(coordinator) {
            // Time at the current horizontal scroll offset.
            val offsetTimeUtc =
                configuration.pxToMillis(scrollOffsetHorizontal).toLong() + scheduleData.startDate.time

            // Both block ends are inclusive, so at a time shared by two adjacent blocks,
            // indexOfFirst picks the earlier block. Returns -1 when no block contains the offset
            // time or the adapter is missing.
            val currentSpannedTimeIndex =
                timelineAdapter?.blocks?.indexOfFirst {
                    it.start.time <= offsetTimeUtc && it.end.time >= offsetTimeUtc
                } ?: -1

            val item = currentSpannedTimeIndex.takeIf { it >= 0 }?.let { index -> timelineAdapter?.blocks?.get(index) }

            // If we couldn't find an item, just scroll to the beginning.
            when {
                item == null -> {
                    layoutManager?.scrollToPosition(0)
                }
                else -> run {
                    val itemStartTimeUtc = when {
                        // A block that starts before the data start is clamped to the data start,
                        // so its position is measured from the beginning of the grid.
                        item.start.time < scheduleData.startDate.time -> scheduleData.startDate.time
                        else -> item.start.time
                    }

                    val targetAbsoluteStartPx =
                        configuration.utcMillisToAbsoluteGridPx(scheduleData.startDate.time, itemStartTimeUtc)

                    // Gives the item's start relative to the viewport's left edge. Example: an
                    // item at 600 px in the grid with a scroll offset of 750 gives -150, so the
                    // item is placed 150 px left of the row start, matching partly scrolled
                    // neighbouring rows.
                    val offsetTarget = targetAbsoluteStartPx - scrollOffsetHorizontal

                    // Armed before the scroll so the layout it triggers refreshes the visible
                    // areas. onScrolled removes the listener if a scroll callback arrives first.
                    viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
                    (layoutManager as? LinearLayoutManager ?: throw IllegalStateException("LayoutManager is not a LinearLayoutManager"))
                        .scrollToPositionWithOffset(
                            currentSpannedTimeIndex,
                            round(offsetTarget).toInt()
                        )
                }
            }
        }
    }

    /**
     * Scrolls the grid by whole blocks until the item shows at least min(block duration, item
     * duration) inside the viewport. Example: 30-minute blocks, a 60-minute item and 10 minutes
     * visible need 20 more minutes, so ceil(20/30) = 1 block. An item starting left of the
     * viewport scrolls left, any other item scrolls right, and 0 blocks are requested when enough
     * is already visible.
     */
    internal fun scrollToMinimumVisibility(view: TimelineView) {
        val coordinator = scheduleView.coordinator
        val dataStartTimeUtc = coordinator.scheduleData.startDate.time

        val item = view.item

        val viewportLeftTimeUtc =
            dataStartTimeUtc + coordinator.configuration.pxToMillis(coordinator.scrollOffsetHorizontal).toLong()
        // The viewport's time width comes from this row's measuredWidth.
        val viewportRightTimeUtc = viewportLeftTimeUtc + coordinator.configuration.pxToMillis(measuredWidth).toLong()
        val itemStartTimeUtc = max(item.start.time, viewportLeftTimeUtc)

        // Negative overlap, when the item lies wholly outside the viewport, is clamped to 0
        // minutes visible.
        val visibleDuration = (min(item.end.time, viewportRightTimeUtc) - itemStartTimeUtc).coerceAtLeast(0L)
        val neededMillis = (
                round(min(coordinator.configuration.blockDurationMs.toDouble(), item.durationMs.toDouble()))
                    .toLong() - visibleDuration)
            .coerceAtLeast(0L)

        val requestedBlocks = ceil(neededMillis.toDouble() / coordinator.configuration.blockDurationMs).toInt()

        when {
            item.start.time < viewportLeftTimeUtc -> {
                scheduleView.scrollLeftByBlocks(requestedBlocks)
            }
            else -> {
                scheduleView.scrollRightByBlocks(requestedBlocks)
            }
        }
    }
}
