package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalFocusChangeListener
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleGridView.ScheduleData
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleGridView.Span
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.ChannelLineupView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.ChannelView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.LineupView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.span.SpanView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.timeline.TimelineAdapter
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.timeline.TimelineRow
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.timeline.TimelineView
import com.raltania.tablo.leanback.ui.livetv.schedule.ScheduleRegion
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.model.kotlin.extensions.time.plus
import com.raltania.tablo.model.kotlin.extensions.time.snapToIntervalMultipleFromStartOfDay
import com.raltania.tablo.ui.dpToPx
import com.raltania.tablo.ui.findFirstParentWithType
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.children
import com.raltania.tablo.viewmodel.leanback.livetv.ChannelID
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelRange

import java.util.Date
import java.util.concurrent.TimeUnit

import timber.log.Timber

class ScheduleView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    companion object {
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_schedule_view
    }

    init {
        FrameLayout.inflate(context, LAYOUT_RESOURCE_ID, this)
    }

    class Configuration(context: Context) {
        val hourWidthDp = 440
        val blocksPerHour: Int = 2
        /**
         * With 2 blocks per hour each block is 30 minutes. That gives 1,800 s, 1,800,000 ms and a
         * width of 220 dp.
         */
        val blockDurationMins: Long = Math.rint(60.div(blocksPerHour.toDouble())).toLong()
        val blockDurationSecs = blockDurationMins.times(60)
        val blockDurationMs = blockDurationSecs.times(1000)
        val blockWidthDp = hourWidthDp.div(blocksPerHour)
        val blockWidthPx = context.dpToPx(blockWidthDp)
        val hourWidthPx = context.dpToPx(hourWidthDp)
        /**
         * Kept as doubles so that time-to-pixel conversions do not lose sub-pixel precision;
         * callers round when they need whole values.
         */
        val minuteWidthPx = hourWidthPx.div(60.0)
        val secondWidthPx = hourWidthPx.div(60 * 60.0)
        val millisWidthPx = secondWidthPx.div(1000.0)

        fun blockAlignedStartOfDay(): Date {
            // Snapping to a whole-day interval gives the start of the current day, as measured by
            // the extension's notion of day start.
            return Date().snapToIntervalMultipleFromStartOfDay(TimeUnit.DAYS.toMillis(1))
        }

        fun blockAlignedNow(): Date {
            return Date().let { alignToBlock(it) }
        }

        fun alignToBlock(date: Date, roundDown: Boolean = true): Date {
            return date.snapToIntervalMultipleFromStartOfDay(intervalMs = blockDurationMs.toLong(), roundDown = roundDown)
        }

        /**
         * The number of offset milliseconds at [px].
         * ie: 10px with each pixel representing 4ms is 40ms... etc.
         */
        fun pxToMillis(px: Int): Double {
            return px.div(millisWidthPx)
        }

        fun pxToMillis(px: Double): Double {
            return px / millisWidthPx
        }

        fun millisToPx(ms: Long): Double {
            return ms.times(millisWidthPx)
        }

        /**
         * Gets the offset in (absolute) pixels for the given [utcMs]
         */
        fun utcMillisToAbsoluteGridPx(gridStartTime: Long, utcMs: Long): Double {
            return millisToPx(utcMs.minus(gridStartTime))
        }
    }

    private val configuration = Configuration(context)

    /**
     * Shared coordinator of the schedule; the [timelineRow] acts as its scroll authority.
     */
    val coordinator: ScheduleCoordinator by lazy {
        // The timeline row is the single source of horizontal scroll. The dateline and every
        // lineup follow it by dx in onScrolledHorizontal, not by their own offsets.
        ScheduleCoordinator(object : ScheduleCoordinator.ScrollAuthority {
            override fun getScrollOffsetHorizontal(): Int = timelineRow.scrollOffset

            override fun scrollTo(offset: Int, smoothScroll: Boolean) {
                timelineRow.scrollTo(offset, smoothScroll)
            }
        }, configuration)
    }

    /**
     * Functions as a delegate of the [ScheduleCoordinator.scheduleData]
     */
    var scheduleData: ScheduleData by alias(coordinator::scheduleData)

    /**
     * Functions as a delegate of the [ScheduleCoordinator.tunedChannels]
     */
    var tunedChannels: Set<ChannelID> by alias(coordinator::tunedChannels)

    /**
     * Delegate that gets a reference to the top-level container view of the ScheduleView.
     */
    private val container: ViewGroup by findView(R.id.container)

    /**
     * Delegate that gets a reference to the [TimelineRow] that displays the timeline date range.
     */
    private val datelineRow: TimelineRow by findView(R.id.datelineRow)

    private val datelineAdapter: TimelineAdapter by lazy {
        TimelineAdapter(coordinator)
    }

    /**
     * Delegate that gets a reference to the [TimelineRow] that represents the top-level timeline.
     */
    private val timelineRow: TimelineRow by findView(R.id.timelineRow)

    private val timelineAdapter: TimelineAdapter by lazy {
        TimelineAdapter(coordinator)
    }

    /**
     * Delegate that gets a reference to the [ScheduleGridView] representing the grid of
     * channels/airings.
     */
    private val scheduleGrid: ScheduleGridView by findView(R.id.scheduleGrid)

    private val scheduleGridAdapter: ScheduleGridAdapter by lazy {
        ScheduleGridAdapter(coordinator)
    }

    var onChannelClickedListener: ((ChannelData) -> Unit)? = null

    var onChannelPlayedListener: ((ChannelData) -> Unit)? = null

    var onSpanClickedListener: ((Span) -> Unit)? = null

    var onSpanPlayedListener: ((Span) -> Unit)? = null

    /**
     * The time for the focus cursor. This is a time (in UTC milliseconds) for which [updateFocusCursorTime]
     * was lastly called. When this changes, the [invalidate] is called.
     */
    internal var focusCursorUtcTimeMs: Long = 0
        /**
         * Any change triggers a redraw, because drawing depends on the cursor time.
         */
        private set(value) {
            field = value
            invalidate()
        }

    private var previouslyFocusedChild: View? = null

    /**
     * This method returns the latest (ie: most future) time between the value returned from
     * [ScheduleView.focusCursorUtcTimeMs] and the value returned by adding the current
     * [coordinator#scrollOffsetHorizontal] from the View's [ScheduleGridView.ScheduleData.startDate] .
     */
    internal val focusCursorUtcTimeWithScrollOffsetMin: Long
        get() = Math.max(
                focusCursorUtcTimeMs,
                scheduleData.startDate.time + Math.rint(coordinator.configuration
                        .pxToMillis(coordinator.scrollOffsetHorizontal))
                        .toLong()
        )

    private val onHorizontalScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            onScrolledHorizontal(dx)
        }
    }

    /**
     * Focus change listener that watches for children of this view to gain/lose focus and does two
     * things:
     *
     * * Updates the [coordinator]'s [ScheduleCoordinator.activeAiringDetailsInfo] whenever a [SpanView]
     * gains focus.
     * * Keeps track of the last-focused [TimelineRow] or [ScheduleGridView] so focus can be restored
     * to it in [onRequestFocusInDescendants].
     */
    private val onGlobalFocusChangeListener =
            OnGlobalFocusChangeListener { _, newFocus ->
                if (newFocus == null) return@OnGlobalFocusChangeListener

                // update the details info for the newly focused view
                updateDetailsViewForFocus(newFocus)

                // store the 'previously-focused' child via the hierarchy
                newFocus.findFirstParentWithType(TimelineRow::class.java)?.let {
                    // The TimelineRow ancestor is checked first, so a focus inside a row that is
                    // also inside the grid is stored as the row.
                    previouslyFocusedChild = it
                } ?: run {
                    newFocus.findFirstParentWithType(ScheduleGridView::class.java)?.let {
                        previouslyFocusedChild = it
                    }
                }
            }

    private val onScheduleDataUpdatedListener = object : ScheduleCoordinator.ScheduleDataUpdatedListener {
        override fun onScheduleDataUpdated(previousData: ScheduleData, nextData: ScheduleData) {
            timelineAdapter.range = nextData?.let {
                TimelineAdapter.RangeInfo(it.startDate, it.durationMs, TimelineAdapter.Format.Block)
            }

            datelineAdapter.range = nextData?.let {
                TimelineAdapter.RangeInfo(it.startDate, it.durationMs, TimelineAdapter.Format.Day)
            }

            scheduleGridAdapter.scheduleData = nextData

            notifyVisibleRegionChanged()
        }
    }

    /**
     * Holds the most recent visible region (ie: the date range and channel range intersected with this view).
     */
    @Suppress("CanBePrimaryConstructorProperty")
    var visibleRegion: ScheduleRegion = ScheduleRegion(ChannelRange(0, 0), Date(), 0)
        private set(value) {
            field = value
            onVisibleRegionChangedListener?.invoke(value)
        }

    /**
     * Listener that is notified when the visible region (ie: the date/channel ranges that are currently
     * visible in the view) changes.
     */
    var onVisibleRegionChangedListener: ((ScheduleRegion) -> Unit)? = null

    init {
        coordinator.addScheduleDataUpdatedListener(onScheduleDataUpdatedListener)
        // Scrolling the grid vertically reports the region only once it settles, rather than on
        // every scrolled frame.
        scheduleGrid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // notify of any visible region change only when scrolling has stopped
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    notifyVisibleRegionChanged()
                }
            }
        })
    }

    /**
     * Resumes the schedule grid adapter.
     */
    fun resume() {
        scheduleGridAdapter.resume()
    }

    /**
     * Pauses the schedule grid adapter.
     */
    fun pause() {
        scheduleGridAdapter.pause()
    }

    /**
     * [View] lifecycle method that is called when we've attached to a window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Timber.d("onAttachedToWindow() called")

        // The adapters and listeners are attached here and detached in onDetachedFromWindow, so a
        // detached view holds no adapters and no focus listener.
        datelineRow.setAdapter(datelineAdapter)
        timelineRow.setAdapter(timelineAdapter)
        scheduleGrid.setAdapter(scheduleGridAdapter)
        timelineRow.addOnScrollListener(onHorizontalScrollListener)
        viewTreeObserver.addOnGlobalFocusChangeListener(onGlobalFocusChangeListener)
    }

    /**
     * [View] lifecycle method that is called when we've detached from a window.
     */
    override fun onDetachedFromWindow() {
        Timber.d("onDetachedFromWindow() called")

        datelineRow.setAdapter(null)
        timelineRow.setAdapter(null)
        scheduleGrid.setAdapter(null)
        timelineRow.removeOnScrollListener(onHorizontalScrollListener)
        viewTreeObserver.removeOnGlobalFocusChangeListener(onGlobalFocusChangeListener)

        // The super call is made last so teardown happens while the view is still attached to its
        // view tree observer.
        super.onDetachedFromWindow()
    }

    /**
     * Scrolls to a specific horizontal offset within the view via the coordinator's scroll authority.
     */
    fun scrollHorizontallyToOffset(offset: Int, smoothScroll: Boolean = true) {
        coordinator.scrollAuthority.scrollTo(offset, smoothScroll)
    }

    /**
     * Scrolls the view until the given [Date] (aligned to its block) falls at the view's *left* edge.
     */
    fun scrollHorizontallyToDate(date: Date, smoothScroll: Boolean = true) {
        val alignedDate = coordinator.configuration.alignToBlock(date)
        scrollHorizontallyToOffset(
                offset = coordinator.offsetForDate(alignedDate),
                smoothScroll = smoothScroll
        )
    }

    /**
     * Scrolls the view until the given [utcTimeMs] falls at the view's *left* edge.
     */
    fun scrollHorizontallyToTime(utcTimeMs: Long, smoothScroll: Boolean = true) {
        scrollHorizontallyToDate(Date(utcTimeMs), smoothScroll)
    }

    /**
     * Returns true if the span of the given [SpanView] meets the minimum visibility requirements
     * when given the current scroll position of the schedule grid.
     */
     internal fun hasMinVisibilityX(view: SpanView): Boolean {
        return coordinator.run {
            val span = view.span
                    ?: throw IllegalStateException("SpanView has null span")

            val containerViewStartDateOffsetMs = scheduleData.startDate.time +
                    configuration.pxToMillis(scrollOffsetHorizontal).toLong()

            val containerViewEndOffsetMs = containerViewStartDateOffsetMs +
                    configuration.pxToMillis((view.parent as View).measuredWidth).toLong()

            val primedContainerStartDate = maxOf(span.start.time, containerViewStartDateOffsetMs)
            val primedContainerEndDate = minOf(span.end.time, containerViewEndOffsetMs)
            // Clamped at zero so a span lying wholly outside the visible window counts as zero
            // visible time, not a negative overlap.
            val primedObservationWindow =
                    maxOf(0L, primedContainerEndDate.minus(primedContainerStartDate))

            // The span must show at least three quarters of a block, or all of itself when it is
            // shorter. With 30-minute blocks that is 22.5 minutes (1,350,000 ms), while a
            // 10-minute airing needs all 600,000 ms.
            val minObservationWindow = Math.min(configuration.blockDurationMs * 0.75, span.durationMs.toDouble())

            primedObservationWindow >= Math.rint(minObservationWindow).toLong()
        }
    }

    /**
     * Returns true if the item of the given [TimelineView] meets the minimum visibility requirements
     * when given the current scroll position of the schedule grid.
     */
    internal fun hasMinVisibilityX(view: TimelineView): Boolean {
        return coordinator.run {
            val span = view.item

            // assigning parent view
            val timelineRow = view.parent as View

            // extra parent pads should be subtracted
            val widthAdjustedForPads = Math.max(0,
                    timelineRow.measuredWidth - timelineRow.paddingStart - timelineRow.paddingEnd)

            val containerViewStartDateOffsetMs = scheduleData.startDate.time +
                    configuration.pxToMillis(scrollOffsetHorizontal).toLong()

            val containerViewEndOffsetMs = containerViewStartDateOffsetMs +
                    configuration.pxToMillis(widthAdjustedForPads).toLong()

            val primedContainerStartDate = maxOf(span.start.time, containerViewStartDateOffsetMs)
            val primedContainerEndDate = minOf(span.end.time, containerViewEndOffsetMs)
            val primedObservationWindow =
                    maxOf(0L, primedContainerEndDate.minus(primedContainerStartDate))

            val minObservationWindow =
                    Math.min(configuration.blockDurationMs * 0.75, span.durationMs.toDouble())

            primedObservationWindow >= Math.rint(minObservationWindow).toLong()
        }
    }

    /**
     * A thin wrapper around [performFocusSearch], which does the bulk of the movement handling.
     * For FOCUS_UP/FOCUS_DOWN moves, the result is redirected to a target within a [TimelineRow]
     * or [LineupView] when it lies inside one.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        Timber.d("focusSearch() focused = $focused, direction = $direction")

        performFocusSearch(focused = focused, direction = direction)?.let { next ->
            when (direction) {
                FOCUS_UP, FOCUS_DOWN -> {
                    // if we match a timeline row (eg: on a FOCUS_(UP|DOWN), then force focus to
                    // settle somewhere solid.
                    next.findFirstParentWithType(TimelineRow::class.java)?.let {
                        // Returning from inside let exits focusSearch at once, so the generic
                        // return of next is skipped for timeline and lineup targets.
                        return focusSearchTimeline(it, direction)
                    } ?: run {
                        // if we match a channel lineup (which will happen when navigating from
                        // channel up/down), then force focus as we would with a timeline span.
                        next.findFirstParentWithType(LineupView::class.java)?.let {
                            return focusSearchLineup(it, direction)
                        }
                    }
                }
            }

            return next
        }

        return null
    }

    /**
     * [performFocusSearch] determines the next focused view given the passed-in [focused] view and
     * move [direction]. On FOCUS_LEFT/RIGHT/FORWARD/BACKWARD moves, responsibility is handed to the
     * super method. On FOCUS_UP/DOWN moves, the previous/next child of [container] relative to its
     * focused child is returned, or null if there is no focused child.
     */
    private fun performFocusSearch(focused: View?, direction: Int): View? {
        Timber.d("performFocusSearch() focused = $focused, direction = $direction")

        // The when is wrapped in an immediately invoked anonymous function so each branch can
        // yield a value through let/run chains and null fallbacks.
        val baseResult: View? = (fun (): View? = when (direction) {
            FOCUS_LEFT, FOCUS_RIGHT, FOCUS_FORWARD, FOCUS_BACKWARD -> {
                Timber.d("performFocusSearch() super.focusSearch(focused, direction)")
                super.focusSearch(focused, direction)
            }
            FOCUS_UP -> {
                container.focusedChild?.let { focusedChild ->
                    val index = container.indexOfChild(focusedChild)
                    if (index >= 0) {
                        // Clamping at zero means moving up from the first child returns that same
                        // child, so focus stays within the container instead of leaving the view.
                        container.getChildAt(Math.max(0, index - 1)).also {
                            Timber.d("performFocusSearch() FOCUS_UP" +
                                    " container.getChildAt(${Math.max(0, index - 1)})")
                        }
                    } else {
                        Timber.d("performFocusSearch() FOCUS_UP" +
                                " index < 0, null")
                        null
                    }
                } ?: run {
                    Timber.d("performFocusSearch() FOCUS_UP" +
                            " container.focusedChild == null, null")

                    null
                }
            }
            FOCUS_DOWN -> {
                container.focusedChild?.let { focusedChild ->
                    val index = container.indexOfChild(focusedChild)
                    if (index >= 0) {
                        // The upper clamp is childCount, not childCount - 1, so moving down from
                        // the last child asks for an index past the end and getChildAt gives null,
                        // ending the search there.
                        container.getChildAt(Math.min(container.childCount, index + 1)).also {
                            Timber.d("performFocusSearch() FOCUS_DOWN" +
                                    " container.getChildAt(${Math.min(container.childCount, index + 1)})")
                        }
                    } else {
                        Timber.d("performFocusSearch() FOCUS_DOWN" +
                                " index < 0, null")
                        null
                    }
                } ?: run {
                    Timber.d("performFocusSearch() FOCUS_DOWN" +
                            " index < 0, null").let {
                        null
                    }

                }
            }
            else -> null
        })()

        return baseResult
    }

    /**
     * Focus search for FOCUS_UP/FOCUS_DOWN moves that land in a [TimelineRow].
     *
     * Picks the [TimelineView] child of [timelineRow] whose item contains the focus cursor time
     * ([focusCursorUtcTimeWithScrollOffsetMin]), falling back to the first [TimelineView] child.
     * If the picked child doesn't meet the minimum visibility, the row is scrolled until it does.
     */
    private fun focusSearchTimeline(timelineRow: TimelineRow, direction: Int): View? {
        Timber.d("focusSearchTimeline() timelineRow = $timelineRow")
        focusCursorUtcTimeWithScrollOffsetMin.let { searchTime ->
            Timber.d("focusSearchTimeline() searching for intersect for ${Date(searchTime)}")
            timelineRow.children
                    .filterIsInstance<TimelineView>()
                    .firstOrNull {
                        // The start is inclusive and the end exclusive, so a cursor exactly on a
                        // boundary picks the later item.
                        it.item.start.time <= searchTime && it.item.end.time > searchTime
                    }
                    ?: timelineRow.children
                            .filterIsInstance<TimelineView>()
                            .firstOrNull()
        }?.let { targetChild ->
            if (!hasMinVisibilityX(targetChild)) {
                // The row is scrolled before focus is handed back, so the chosen item is shown at
                // least at the minimum width once it takes focus.
                timelineRow.scrollToMinimumVisibility(targetChild)
            }

            return targetChild
        } ?: run {
            return null
        }
    }

    /**
     * On FOCUS_UP/DOWN into a [LineupView], focus goes to the [LineupView] itself.
     */
    private fun focusSearchLineup(lineupView: LineupView, direction: Int): View? {
        return lineupView
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        previouslyFocusedChild?.let {
            // Focus goes back to the last focused row or grid first, and the default descendant
            // search runs only when that request is refused.
            if (it.requestFocus(direction, previouslyFocusedRect)) {
                return true
            }
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    /**
     * Updates the time that the *focus cursor* is at/near. This is used to force us to take
     * intent of the user (beyond just spatial navigation), which allows for graceful navigation in
     * timeline space.
     */
    internal fun updateFocusCursorTime(target: View, direction: Int) {
        when (direction) {
            // Only sideways or sequential moves reset the cursor time; up and down moves keep it,
            // so vertical navigation stays near the same time.
            FOCUS_LEFT, FOCUS_RIGHT, FOCUS_FORWARD, FOCUS_BACKWARD -> when (target) {
                is SpanView -> target.span?.start?.time
                        ?: coordinator.scheduleData.startDate.time

                is ChannelView -> coordinator.scheduleData.startDate.time

                is TimelineView -> target.item.start.time
                else -> null
            }

            else -> null
        }?.let {
            focusCursorUtcTimeMs = it
        }
    }

    /**
     * Updates the time that the *focus cursor* is at/near. This is used to force us to take
     * intent of the user (beyond just spatial navigation), which allows for graceful navigation in
     * timeline space.
     */
    internal fun updateFocusCursorTime(cursorUtcTimeMs: Long) {
        focusCursorUtcTimeMs = cursorUtcTimeMs
    }

    /**
     * Updates the coordinator's active airing details info for the [SpanView] containing [view].
     */
    private fun updateDetailsViewForFocus(view: View?) {
        view?.findFirstParentWithType(SpanView::class.java)?.let { spanView ->
            // the details info needs the channel the span belongs to
            val channelLineupView = spanView.findFirstParentWithType(ChannelLineupView::class.java)
                    ?: throw IllegalStateException("SpanView not attached to ChannelLineupView")

            val span = spanView.span
                    ?: throw IllegalStateException("Unbound SpanView: $spanView")

            val channel = channelLineupView.channel
                    ?: throw IllegalStateException("Unbound ChannelLineupView: $channelLineupView")

            // handling for each type of Span that we know about
            when (span) {
                is ScheduleGridView.Span.Airing -> {
                    // Any other span kind clears the details, so stale airing info never outlives
                    // focus on it.
                    coordinator.activeAiringDetailsInfo = ScheduleGridView.AiringDetailsInfo(span, channel)
                }
                else -> {
                    // prune any existing details view info if we're not on an Airing anymore
                    coordinator.activeAiringDetailsInfo = null
                }
            }
        }
    }

    /**
     * Scrolls the horizontal time space right by the given number of [blocks].
     */
    internal fun scrollRightByBlocks(blocks: Int, smoothScroll: Boolean = true): Long? {
        if (blocks <= 0) {
            // get out if we have no reason to scroll
            return null
        }

        // Returning null lets a caller tell a skipped scroll from a real one; an in-flight smooth
        // scroll would otherwise be replaced before it reaches its target.
        if (timelineRow.layoutManager?.isSmoothScrolling == true) {
            // don't stomp a smooth scroll that's already in progress
            return null
        }

        val utcTime =
                (scheduleData.startDate.time + coordinator.configuration.pxToMillis(coordinator.scrollOffsetHorizontal)).toLong()
        // Rounding up first means a partly scrolled view moves to the next block boundary before
        // the extra blocks are added. At 10:10 with 30-minute blocks and blocks = 1, 10:10 rounds
        // up to 10:30 and the target becomes 11:00.
        val nextBlockAlignedUtcTime = coordinator.configuration.alignToBlock(Date(utcTime), roundDown = false).time +
                (coordinator.configuration.blockDurationMs * blocks)

        scrollHorizontallyToTime(
                utcTimeMs = nextBlockAlignedUtcTime,
                smoothScroll = smoothScroll
        )

        return nextBlockAlignedUtcTime
    }

    /**
     * Scrolls the horizontal time space left by the given number of [blocks].
     */
    internal fun scrollLeftByBlocks(blocks: Int, smoothScroll: Boolean = true): Long? {
        if (blocks <= 0) {
            // get out if we have no reason to scroll
            return null
        }

        if (timelineRow.layoutManager?.isSmoothScrolling == true) {
            // don't stomp a smooth scroll that's already in progress
            return null
        }

        val utcTime =
                (scheduleData.startDate.time + coordinator.configuration.pxToMillis(coordinator.scrollOffsetHorizontal)).toLong()

        // Here the current time is not aligned first. The later call to scrollHorizontallyToDate
        // rounds the target down to a block, so 10:10 minus one block (9:40) lands on 9:30.
        val nextBlockAlignedUtcTime = utcTime - (coordinator.configuration.blockDurationMs * blocks)

        scrollHorizontallyToTime(
                utcTimeMs = nextBlockAlignedUtcTime,
                smoothScroll = smoothScroll
        )

        return nextBlockAlignedUtcTime
    }

    /**
     * Called when the [timelineRow] has scrolled *horizontally* by [dx] pixels.
     */
    private fun onScrolledHorizontal(dx: Int) {
        // redraw for the new scroll position
        invalidate()

        // scrolls the date line row by the -same- amount as the time line row
        datelineRow.scrollBy(dx, 0)

        // also scrolls -each- lineup by the same amount
        scheduleGrid.children.map {
            (it as? ChannelLineupView)
                    ?: throw IllegalStateException("ScheduleRecycler child is not a ChannelLineupView: $it")
        }.forEach {
            it.scrollLineupBy(dx, 0)
        }

        notifyVisibleRegionChanged()
    }

    /**
     * Notifies any listeners of the display region change (this currently consists of both the date
     * and channel ranges).
     */
    fun notifyVisibleRegionChanged() {
        Timber.d("notifyVisibleRegionChanged")

        // The date range comes first and the channel range second. Each one writes visibleRegion,
        // so the listener fires twice per notification.
        notifyVisibleDateRangeChanged()
        notifyVisibleChannelRangeChanged()
    }

    private fun notifyVisibleDateRangeChanged() {
        val scrollOffset = coordinator.scrollOffsetHorizontal
        // This is the time at the view's left edge: the schedule start plus the scroll offset
        // converted to milliseconds, then rounded down to a block.
        val startDate = coordinator.scheduleData.startDate.plus(coordinator.configuration.pxToMillis(scrollOffset).toLong())
        val alignedStartDate = coordinator.configuration.alignToBlock(startDate)
        val visibleDateRange = coordinator.configuration.pxToMillis(measuredWidth).toLong()

        visibleRegion = ScheduleRegion(
                visibleRegion.channels,
                alignedStartDate,
                visibleDateRange
        )
    }

    private fun notifyVisibleChannelRangeChanged() {
        val channelLineupIndices = scheduleGrid.children
                .filterIsInstance<ChannelLineupView>()
                .mapNotNull(ChannelLineupView::channel)
                .map(coordinator::findIndexOfChannel)
                .toList()

        // With no bound lineups visible this is the empty range (0, 0). Otherwise the first
        // visible child's index is the start and the count is the length, which assumes the
        // children are in adapter order.
        val channelRange = channelLineupIndices.takeIf { it.any() }?.let {
            ChannelRange(it[0], it.size)
        } ?: ChannelRange(0, 0)

        visibleRegion = ScheduleRegion(
                channelRange,
                visibleRegion.startDate,
                visibleRegion.durationMillis
        )
    }
}
