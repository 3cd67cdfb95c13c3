/*
 * Builds synthetic schedule grids for the live TV schedule view. Each public generator makes one
 * lineup per requested channel, and each lineup pairs a randomly numbered channel with a timeline
 * of empty spans laid end to end from a start time. The uniform variant gives every span 30
 * minutes and keeps lineups in generation order. The natural variant mixes 30- and 60-minute spans
 * and sorts lineups by channel number. One Random is passed down to every channel, and an
 * object-wide counter hands out channel IDs.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule

import com.raltania.tablo.model.kotlin.extensions.time.snapToIntervalMultipleFromStartOfDay
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.shared.ChannelNumber
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import timber.log.Timber

object ScheduleDummyData {
    /**
     * Never reset, so channel IDs keep rising across generator calls; the atomic increment keeps
     * IDs distinct even when generators run on several threads.
     */
    private val channelCount = AtomicInteger(0)

    /**
     * The channelCount parameter shadows the counter field, which only generateChannelData reads;
     * a count of zero or less gives an empty range and so no lineups.
     */
    fun generateUniformData(
        channelCount: Int,
        startDate: Date = blockAlignedNow(),
        durationMs: Long = TimeUnit.DAYS.toMillis(14),
        rand: Random = Random(System.nanoTime())): ScheduleGridView.ScheduleData {
        val lineups = mutableListOf<ScheduleGridView.ChannelLineup>()
        (1..channelCount).forEach {
            lineups.add(generateUniformLineup(
                startDate = startDate,
                durationMs = durationMs,
                blockIntervalMs = TimeUnit.MINUTES.toMillis(30),
                rand = rand
            ))
        }
        return ScheduleGridView.ScheduleData(
            startDate = startDate,
            durationMs = durationMs,
            lineups = lineups
        )
    }

    fun generateNaturalData(
        channelCount: Int,
        startDate: Date = blockAlignedNow(),
        durationMs: Long = TimeUnit.DAYS.toMillis(14),
        rand: Random = Random(System.nanoTime())): ScheduleGridView.ScheduleData {
        Timber.d("generating natural schedule data...")
        val lineups = mutableListOf<ScheduleGridView.ChannelLineup>()
        (1..channelCount).forEach {
            lineups.add(generateNaturalLineup(
                startDate = startDate,
                durationMs = durationMs,
                blockIntervalMs = TimeUnit.MINUTES.toMillis(30),
                rand = rand
            ))
            Timber.d("generated $it channels")
        }
        Timber.d("done")

        // Orders by major, then minor: 5-2, 5-10, 12-1; random numbers can repeat, and equal pairs
        // keep generation order because the sort is stable.
        lineups.sortWith { a, b ->
            a.channel.major.compareTo(b.channel.major).let { majorComp ->
                if (majorComp == 0) a.channel.minor.compareTo(b.channel.minor) else majorComp
            }
        }

        return ScheduleGridView.ScheduleData(
            startDate = startDate,
            durationMs = durationMs,
            lineups = lineups
        )
    }

    private fun generateUniformLineup(
        startDate: Date,
        durationMs: Long,
        blockIntervalMs: Long = TimeUnit.MINUTES.toMillis(30),
        rand: Random = Random(System.nanoTime())): ScheduleGridView.ChannelLineup {
        val channel = generateChannelData(rand)
        return ScheduleGridView.ChannelLineup(
            channel,
            timeline = generateUniformTimeline(blockIntervalMs, durationMs, channel, startDate))
    }

    private fun generateNaturalLineup(
        startDate: Date,
        durationMs: Long,
        blockIntervalMs: Long = TimeUnit.MINUTES.toMillis(30),
        rand: Random = Random(System.nanoTime())): ScheduleGridView.ChannelLineup {
        val channel = generateChannelData(rand)
        return ScheduleGridView.ChannelLineup(
            channel,
            timeline = generateNaturalTimeline(blockIntervalMs, durationMs, channel, startDate, rand)
        )
    }

    fun generateUniformTimeline(
        blockIntervalMs: Long,
        durationMs: Long,
        channel: ChannelData,
        startDate: Date): List<ScheduleGridView.Span> {
        // Integer division drops any remainder: 14 days at 30 minutes gives 672 spans, while 45
        // minutes gives only one span ending at the 30-minute mark.
        val searchBlockCount = durationMs / blockIntervalMs
        val spans = mutableListOf<ScheduleGridView.Span>()
        // Each span's end becomes the next span's start, so the timeline has no gaps or overlaps.
        var startTime = startDate.time
        (0 until searchBlockCount).forEach { _ ->
            var endTime = startTime + blockIntervalMs
            spans.add(generateEmptySpan(
                start = Date(startTime),
                end = Date(endTime),
                channel = channel
            ))
            startTime = endTime
        }
        return spans
    }

    private fun generateNaturalTimeline(
        blockIntervalMs: Long,
        durationMs: Long,
        channel: ChannelData,
        startDate: Date,
        rand: Random): List<ScheduleGridView.Span> {
        val searchBlockCount = durationMs / blockIntervalMs
        val spans = mutableListOf<ScheduleGridView.Span>()
        var startTime = startDate.time
        // The block count only caps the loop; because some spans last 60 minutes, the break below
        // usually stops it sooner.
        for (block in 0 until searchBlockCount) {
            // nextInt's upper bound is exclusive, so the draw is 0 to 4 and a long span comes one
            // time in five.
            val timeIntervalMs = if (rand.nextInt(0, 5) == 0) {
                // roughly 20% chance to advance 60-minute time block
                TimeUnit.MINUTES.toMillis(60)
            } else {
                // other times, advance normal 30-minute time block
                TimeUnit.MINUTES.toMillis(30)
            }
            var endTime = startTime + timeIntervalMs
            spans.add(generateEmptySpan(
                start = Date(startTime),
                end = Date(endTime),
                channel = channel
            ))
            startTime = endTime

            // early-terminate once the span starts cover the requested duration
            if (maxOf(0L, spans.last().start.time - spans.first().start.time) >= durationMs) {
                break
            }
        }
        return spans
    }

    /**
     * Current time snapped to a 30-minute multiple from the start of the day
     */
    private fun blockAlignedNow(): Date = Date().snapToIntervalMultipleFromStartOfDay(
        TimeUnit.MINUTES.toMillis(30)
    )

    private fun generateEmptySpan(start: Date,
                                  end: Date,
                                  channel: ChannelData): ScheduleGridView.Span {
        // The message joins the channel's network and the span's formatted start time, so each
        // cell shows which channel and slot it belongs to.
        return ScheduleGridView.Span.Empty(
            channelID = channel.channelID,
            start = start,
            end = end,
            message = "${channel.network} @ ${DisplayFormatter.formattedTime(start)}"
        )
    }

    private fun generateChannelData(rand: Random): ChannelData {
        // Major numbers fall in 1 to 998 and minor in 1 to 98 because the upper bounds are
        // exclusive; the path ID comes from the shared counter, so it is unique even when numbers
        // repeat.
        return ChannelData(
            ObjectPath(
                ObjectKind.GUIDE_CHANNEL,
                channelCount.incrementAndGet()
            ),
            ChannelNumber.createForTest(
                rand.nextInt(1, 999),
                rand.nextInt(1, 99)
            ),
            callSignRequest(rand),
            null
        )
    }

    private fun callSignRequest(rand: Random): String {
        // Length is 3 or 4; codes 65 to 90 are the ASCII capitals A to Z, so results look like
        // "KQX" or "WBTZ".
        val len = rand.nextInt(3, 5)
        return (0 until len).fold("") { s, _ ->
            s + rand.nextInt(65, 91).toChar()
        }
    }
}
