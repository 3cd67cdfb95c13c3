/*
 * Provides the vertical list of channel lineup rows inside a ScheduleView, together with the data
 * types that describe a schedule. Key presses are checked first: quick-skip keys scroll the
 * schedule sideways by three blocks or move the selection five channels, and all other keys fall
 * through to the default handling. For up and down moves, focus search first runs normally and
 * then refines the result. In the target lineup it picks the span that best matches the schedule's
 * focus cursor time. When moving up from the first channel, it picks the timeline slot under the
 * cursor instead. The nested Span, ScheduleData and ChannelLineup classes are the model that
 * lineups and their SpanView children are bound to.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View

import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.LineupView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.span.SpanView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.timeline.TimelineRow
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.timeline.TimelineView
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.ui.children
import com.raltania.tablo.ui.findFirstParentWithType
import com.raltania.tablo.ui.keys.KeyCodes
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.leanback.livetv.ChannelID
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.AiringData
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData

import java.net.URI
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

import timber.log.Timber

/**
 * Grid of channel rows that adds quick-skip keys and time-aware vertical focus movement on top of
 * VerticalGridView.
 */
class ScheduleGridView : VerticalGridView {

    companion object {

        /**
         * Number of rows jumped by a vertical quick skip; for example, from adapter position 7 a
         * backward skip targets position 2.
         */
        private const val QUICK_SKIP_CHANNEL_COUNT = 5
    }

    constructor(context: Context) : super(context) {
        // Each constructor sets the cached-view count to zero, so rows that scroll off are not
        // held in RecyclerView's attached-view cache and must be rebound when they return.
        setItemViewCacheSize(0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setItemViewCacheSize(0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setItemViewCacheSize(0)
    }

    /**
     * Looked up again on every access by walking up the parent chain; throws IllegalStateException
     * when the grid is not inside a ScheduleView.
     */
    private val scheduleView: ScheduleView
        get() = findFirstParentWithType(ScheduleView::class.java)
                ?: throw IllegalStateException("TimelineRow is not attached to a ChannelLineupView")

    /**
     * Only ACTION_DOWN events are checked for quick-skip keys, and a matching key is always
     * consumed by returning true; key-up events and other keys go to the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {

        if (event.action == KeyEvent.ACTION_DOWN) {

            // quick skip by 3 blocks horizontally or by QUICK_SKIP_CHANNEL_COUNT channels vertically
            when (event.keyCode) {

                in KeyCodes.quickSkipBackwardKeycodes -> {

                    // Horizontal quick skip moves the whole schedule, not just this grid, so the
                    // timeline and every lineup stay in step.
                    scheduleView.scrollLeftByBlocks(3)
                    return true
                }

                in KeyCodes.quickSkipForwardKeycodes -> {

                    scheduleView.scrollRightByBlocks(3)
                    return true
                }

                in KeyCodes.quickSkipVerticalBackwardKeycodes -> {

                    // Adapter position of the row that holds focus; with no focused child, or
                    // layout params of another type, the key is still consumed but nothing
                    // scrolls.
                    val currentPositionIndex =
                            (focusedChild?.layoutParams as? RecyclerView.LayoutParams)?.viewAdapterPosition
                                    ?: return true

                    // Clamped at the first row, so backward from position 3 lands on 0 rather than
                    // on -2.
                    smoothScrollToPosition(
                            max(0, currentPositionIndex - QUICK_SKIP_CHANNEL_COUNT)
                    )

                    return true
                }

                in KeyCodes.quickSkipVerticalForwardKeycodes -> {

                    val currentPositionIndex =
                            (focusedChild?.layoutParams as? RecyclerView.LayoutParams)?.viewAdapterPosition
                                    ?: return true

                    // Forward skip adds five to the current position, for example from 7 to 12.
                    smoothScrollToPosition(
                            max(0, currentPositionIndex + QUICK_SKIP_CHANNEL_COUNT)
                    )

                    return true
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Sideways and sequential moves use the stock search, while up and down moves go through the
     * time-aware lookup below.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {

        Timber.d("focusSearch() focused = $focused, direction = $direction")

        when (direction) {

            // default search for sideways and sequential navigation
            View.FOCUS_BACKWARD, View.FOCUS_FORWARD, View.FOCUS_LEFT, View.FOCUS_RIGHT -> {

                Timber.d("focusSearch() return super.focusSearch(focused, direction)")

                return super.focusSearch(focused, direction)
            }

            else -> {
                // Same parent lookup as the scheduleView property, held in a local here for the
                // rest of the method.
                val scheduleView =
                        findFirstParentWithType(ScheduleView::class.java)
                                ?: throw IllegalStateException("ScheduleGridView is not attached to ScheduleView")

                // Null when focus is not on a SpanView; when set, it narrows which span in the
                // next lineup counts as a match.
                val span: Span? = (focused as? SpanView)?.span

                val focusedChannelLineupView: LineupView? =
                        focused?.findFirstParentWithType(LineupView::class.java)

                // Is -1 when the focused view is not inside a LineupView, when the adapter or
                // channel is null, or when the coordinator cannot find the channel.
                val focusedChannelIndex =
                        focusedChannelLineupView
                                ?.lineupAdapter
                                ?.channel
                                ?.let { channel ->

                                    scheduleView.coordinator.findIndexOfChannel(channel)
                                } ?: -1

                Timber.d("focusSearch() focusedChannelLineupView = $focusedChannelLineupView")
                Timber.d("focusSearch() focusedChannelIndex = $focusedChannelIndex")

                // Two cases. Moving up from channel index 0 hands the search to ScheduleView so
                // focus can leave the grid. Any other vertical move searches inside the grid. In
                // both cases a found view is swapped for a better match when one exists, and
                // otherwise kept.
                val target: View? =

                        // pass focus to parent
                        if (focusedChannelIndex == 0 && direction == FOCUS_UP) {

                            Timber.d("focusSearch() scheduleView.focusSearch(focused, direction)")

                            val target = scheduleView.focusSearch(focused, direction)
                            Timber.d("focusSearch() target = $target")

                            if (target != null) {

                                // When the parent search lands in the timeline row, focus moves to
                                // the slot that holds the cursor time rather than to whatever view
                                // the search found there.
                                val timelineRow = target.findFirstParentWithType(TimelineRow::class.java)

                                // switch to time slot

                                if (timelineRow != null) {

                                    Timber.d("focusSearch() timelineRow = $timelineRow")

                                    val targetRecomputed = scheduleView.focusSearchTimelineRow(timelineRow)

                                    if (targetRecomputed != null) {

                                        Timber.d("focusSearch() target = $targetRecomputed")

                                        targetRecomputed

                                    } else target
                                } else target
                            } else target

                        } else {

                            Timber.d("focusSearch() target = super.focusSearch(focused, direction)")

                            // When the default search lands in a lineup, the target is replaced by
                            // the span in that lineup nearest the focus cursor, so vertical moves
                            // keep the same time position.
                            val target = super.focusSearch(focused, direction)
                            Timber.d("focusSearch() target = $target")

                            if (target != null) {

                                val lineupView = target.findFirstParentWithType(LineupView::class.java)

                                // switch to channel slot

                                if (lineupView != null) {

                                    Timber.d("focusSearch() lineupView = $lineupView")

                                    val targetRecomputed =
                                            scheduleView.focusSearchLineupView(
                                                    lineupView,
                                                    span
                                            )

                                    if (targetRecomputed != null) {

                                        Timber.d("focusSearch() target = $targetRecomputed")

                                        targetRecomputed

                                    } else target

                                } else target
                            } else target
                        }

                Timber.d("focusSearch() return target = $target")

                return target
            }
        }
    }

    /**
     * Picks the SpanView child of the lineup that best matches the focus cursor time. It returns
     * null when the coordinator does not find the channel or no child qualifies. It throws when
     * the lineup has no adapter or channel.
     */
    private fun ScheduleView.focusSearchLineupView(
            lineupView: LineupView,
            focusedSpan: Span?
    ): View? {

        Timber.d("focusSearchLineupView() enter")

        val coordinator = coordinator

        val channel =
                lineupView
                        .lineupAdapter
                        ?.channel
                        ?: throw IllegalStateException("LineupView has null channel or adapter: $lineupView")

        // check if our channel is visible in viewport

        val idx =

                if (coordinator.findIndexOfChannel(channel) >= 0) {

                    // The cursor is clamped to the schedule start; for example, with a start of
                    // 10:00 and a cursor at 9:45, 10:00 is used.
                    val focusCursorMs =
                            if (focusCursorUtcTimeMs >= coordinator.scheduleData.startDate.time) {

                                // reuse focusCursor

                                focusCursorUtcTimeMs
                            } else {

                                // focusCursor is out of range
                                // fallback to the start of the schedule

                                coordinator.scheduleData.startDate.time
                            }

                    // end of the block holding the focus cursor
                    val cursorBlockEndMs =
                            coordinator.configuration.alignToBlock(Date(focusCursorMs)).time +
                                    coordinator.configuration.blockDurationMs

                    // convert scroll offset to left time along displayed time range
                    // stepping over invisible part when horizontal scroll > 0

                    // displayed time offset at scroll position in millis
                    val displayedTimeOffset =
                            coordinator
                                    .configuration
                                    .pxToMillis(coordinator.scrollOffsetHorizontal)

                    // time of displayed timelane at 0 offset
                    val displayedTimeAt0 = coordinator
                            .scheduleData.startDate

                    // Left edge of the visible time range, found as the schedule start plus the
                    // horizontal scroll offset converted to milliseconds and rounded; for example,
                    // a start of 10:00 and an offset equal to 45 minutes gives 10:45 before block
                    // alignment.
                    val currentDisplayedTime =
                            Date(displayedTimeAt0.time + round(displayedTimeOffset).toLong())

                    // time visible in time lane label ( left time label )
                    val leftBlockMs =
                            coordinator.configuration.alignToBlock(currentDisplayedTime).time

                    // right time of timelane viewport
                    val rightBlockMs =
                            round(leftBlockMs + coordinator.configuration.pxToMillis(lineupView.measuredWidth)).toLong()

                    val focusedSpanStartMs = focusedSpan?.start?.time

                    // a span reaching this time takes the focus
                    val targetEndMs = min(cursorBlockEndMs, focusedSpan?.end?.time ?: cursorBlockEndMs)

                    // compute intersection

                    var nearestIdx = -1

                    // Stays null until the first candidate is accepted, so that span wins whatever
                    // its distance.
                    var nearestSpanDistance: Long? = null

                    // Only children that are currently laid out are checked, and children that are
                    // not SpanView are ignored.
                    for (i in 0 until lineupView.childCount) {

                        val childView = lineupView.getChildAt(i)

                        if (childView is SpanView) {

                            // Every SpanView in a laid-out lineup must be bound to a span, or the
                            // search throws.
                            val span = childView.span
                                    ?: throw IllegalStateException("Unbound SpanView")

                            // clip the span to the time lane viewport

                            val alignedStartMsSpan = span.start.time.coerceAtLeast(leftBlockMs)

                            // Spans are clipped to the visible range; for example, a span from
                            // 9:00 to 13:00 with a viewport from 10:30 to 12:00 is treated as
                            // 10:30 to 12:00.
                            val alignedEndMsSpan = span.end.time.coerceAtMost(rightBlockMs)

                            // Distance is measured from the clipped start, so a span that began
                            // before the viewport counts as starting at its left edge.
                            val spanDistance =
                                    abs(alignedStartMsSpan - focusCursorMs)

                            // a span is nominal if it is short and covers the start of the schedule

                            fun isNominalSpan(span: Span): Boolean {

                                // Nominal means at most two minutes long and spanning the schedule
                                // start, that is start ≤ schedule start ≤ end.
                                return span.durationMs <= TimeUnit.MINUTES.toMillis(2)
                                        && span.start.time <= coordinator
                                        .scheduleData
                                        .startDate
                                        .time
                                        && span.end.time >= coordinator
                                        .scheduleData
                                        .startDate
                                        .time
                            }

                            // Used only in the zero-distance case below.
                            val isNominalSpan = isNominalSpan(span)

                            // compute by distance

                            if (spanDistance == 0L) {

                                // A span starting exactly at the cursor is returned at once unless
                                // it is nominal; in that case it is skipped without becoming a
                                // candidate.
                                if (isNominalSpan) {

                                    // skip nominal spans at the cursor

                                    continue
                                } else {

                                    // zero distance with non-nominal span found

                                    return lineupView.getChildAt(i)
                                }
                            }

                            // The comparison uses >=, so on equal distance a later child replaces
                            // an earlier one.
                            if (nearestSpanDistance == null || nearestSpanDistance >= spanDistance) {

                                if (alignedEndMsSpan <= rightBlockMs) {

                                    nearestSpanDistance = spanDistance
                                    nearestIdx = i
                                }

                                // span starts before the cursor and reaches the target end

                                if (alignedStartMsSpan < focusCursorMs
                                        && alignedEndMsSpan >= targetEndMs
                                ) {

                                    // A span that starts before the cursor and reaches the target
                                    // end wins outright. For example, with the cursor at 10:40, a
                                    // block end of 11:00 and a focused span ending at 10:50, the
                                    // target end is 10:50, so a span from 10:15 to 11:30 is
                                    // chosen.
                                    nearestIdx = i
                                    break
                                }
                            }
                        }
                    }

                    nearestIdx
                } else null

        // An index of -1 means no candidate was found and gives a null target.
        val target = idx?.takeIf { it >= 0 }?.let { lineupView.getChildAt(it) }

        Timber.d("focusSearchLineupView() target = $target")

        return target
    }

    /**
     * Returns the first TimelineView in the row whose item contains the cursor time with scroll
     * offset applied, or null when none does.
     */
    private fun ScheduleView.focusSearchTimelineRow(timelineRow: TimelineRow): View? {

        Timber.d("focusSearchTimelineRow() enter")

        val coordinator = coordinator

        val targetTime = focusCursorUtcTimeWithScrollOffsetMin

        Timber.d("focusSearchTimelineRow() find intersect for ${Date(targetTime)}")

        var target: View? = null

        events@ for (v in
        timelineRow
                .children
                .filter { it is TimelineView }
                .map { it as TimelineView }
                .iterator()
        ) {

            // The interval is half-open. An item from 10:00 to 10:30 does not match 10:30; the
            // item starting at 10:30 does.
            if (v.item.start.time <= targetTime && v.item.end.time > targetTime) {

                target = v

                break@events
            }
        }

        return target
    }

    /**
     * Bundles an airing span with its channel and an optional poster image location.
     */
    data class AiringDetailsInfo(
            val airing: Span.Airing,
            val channel: ChannelData,
            val posterImageURI: URI? = null
    )

    /**
     * Schedule window given by its start date and length in milliseconds, together with one lineup
     * per channel.
     */
    data class ScheduleData(
            val startDate: Date,
            val durationMs: Long,
            val lineups: List<ChannelLineup>
    ) {

        companion object {

            /**
             * Placeholder schedule of one day with no lineups, starting at the given date.
             */
            fun createEmpty(startDate: Date) =
                    ScheduleData(
                            startDate = startDate,
                            durationMs = TimeUnit.DAYS.toMillis(1),
                            lineups = emptyList()
                    )
        }
    }

    /**
     * One channel and the ordered spans that make up its row.
     */
    data class ChannelLineup(
            val channel: ChannelData,
            val timeline: List<Span>
    )

    /**
     * A time interval on one channel. It is one of four kinds: an airing, an empty period, an
     * error, or unknown.
     */
    sealed class Span {
        abstract val channelID: ChannelID
        abstract val id: ID
        abstract val start: Date
        abstract val end: Date

        /**
         * Never negative; a span whose end is before its start reports 0.
         */
        val durationMs
            get() = (end.time - start.time).coerceAtLeast(0)

        /**
         * Marker for span identities. Each kind returns an instance of its own local data class,
         * so two IDs compare equal only when they are of the same kind and hold equal values.
         */
        interface ID

        data class Airing(
                override val channelID: ChannelID,
                override val start: Date,
                override val end: Date,
                val airingData: AiringData
        ) : Span() {

            /**
             * A new instance is built on each access, but it equals any other ID built from the
             * same airing path.
             */
            override val id: ID
                get() {
                    // identified by the airing's object path
                    data class Airing(val objectPath: ObjectPath) : ID

                    return Airing(airingData.airingPath)
                }
        }

        data class Empty(
                override val channelID: ChannelID,
                override val start: Date,
                override val end: Date,
                val message: String? = null
        ) : Span() {

            /**
             * Empty spans are identified by their start date alone.
             */
            override val id: ID
                get() {
                    data class Empty(val start: Date) : ID

                    return Empty(start)
                }
        }

        data class Error(
                override val channelID: ChannelID,
                override val start: Date,
                override val end: Date,
                val error: UserException? = null
        ) : Span() {

            /**
             * Error spans are identified by their start date, and never equal an Empty ID with the
             * same start because the classes differ.
             */
            override val id: ID
                get() {
                    data class Error(val start: Date) : ID

                    return Error(start)
                }
        }

        data class Unknown(
                override val channelID: ChannelID,
                override val start: Date,
                override val end: Date
        ) : Span() {

            /**
             * Unknown spans are identified by their start date alone.
             */
            override val id: ID
                get() {
                    data class UnknownID(val start: Date) : ID

                    return UnknownID(start)
                }
        }
    }
}
