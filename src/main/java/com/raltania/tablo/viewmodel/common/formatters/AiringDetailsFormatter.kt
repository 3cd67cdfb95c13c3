package com.raltania.tablo.viewmodel.common.formatters

import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.types.GuideAiringType
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter

object AiringDetailsFormatter {

  /**
   * Return a formatted time range for an [GuideAiringType].
   */
  fun timeRangeForAiring(
    airing: GuideAiringType
  ): String = DisplayFormatter.formattedTimeRange(
    airing.airingInfo.airDate,
    airing.airingInfo.durationMillis
  )

  /**
   * Returns a short schedule summary, optionally excluding the date from the description.
   */
  fun scheduleSummaryWithoutWeekdayForAiring(
    airing: GuideAiringType,
    channel: GuideChannel,
    timeOnly: Boolean = true
  ): String {
    // Both branches share the channel title; the date is inserted only when timeOnly is false,
    // e.g. "Ch 2-1 CBS on Mar 4 8:00 PM - 9:00 PM".
    val channelTitle = ChannelDetailsFormatter.formatChannel(channel)
    // With timeOnly true the date is omitted entirely, so the default suits listings already
    // grouped by day.
    var formatted = "$channelTitle ${timeRangeForAiring(airing)}"
    if (!timeOnly) {
      formatted = "$channelTitle on ${DateTimeFormatter.formattedDayOfMonth(airing.airingInfo.airDate)} ${timeRangeForAiring(airing)}"
    }
    return formatted
  }
}
