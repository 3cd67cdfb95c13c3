/*
 * Renders schedules as fixed-width text. Each span becomes a run of characters proportional to its
 * duration, at mDurationPerCharacterMillis per character (one minute unless set).
 * stringFromViewData writes a header with the window's start and end, then one row per channel.
 * Each row holds the channel number padded to six columns, a bar, and the channel's timeline
 * clipped to the window by stringFromTimeline. Each span is drawn as a dash, as much of its title
 * as fits, dashes for the rest, and a closing bar.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule;

import com.raltania.common.Pair;
import com.raltania.common.utils.StringUtil;
import com.raltania.tablo.model.dates.DateRange;
import com.raltania.tablo.model.dates.DateUtil;

import java.util.concurrent.TimeUnit;

public class ScheduleFormatter {
    private static final long DEFAULT_DURATION_PER_CHARACTER_MILLIS =
            TimeUnit.MINUTES.toMillis(1);

    private long mDurationPerCharacterMillis;

    public ScheduleFormatter() {
        this(DEFAULT_DURATION_PER_CHARACTER_MILLIS);
    }

    public ScheduleFormatter(long durationPerCharacterMillis) {
        mDurationPerCharacterMillis = durationPerCharacterMillis;
    }

    public String stringFromViewData(final ViewData viewData) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("From: %s until %s\n",
                viewData.getWindow().getDateRange().getStartDate().toString(),
                viewData.getWindow().getDateRange().getEndDate().toString()));
        for (Pair<ChannelData,Timeline> scheduleEntry : viewData.channelsAndTimelines()) {
            ChannelData channel = scheduleEntry.getFirst();
            Timeline timeline = scheduleEntry.getSecond();

            String channelPart = channel.getNumber();
            sb.append(channelPart);
            sb.append(StringUtil.repeat(6 - channelPart.length(), " "));
            sb.append("|");
            sb.append(stringFromTimeline(timeline, viewData.getWindow().getDateRange()));
            sb.append("\n");
        }
        return sb.toString();
    }

    public String stringFromTimeline(Timeline timeline) {
        return stringFromTimeline(timeline, null);
    }

    public String stringFromTimeline(Timeline timeline, DateRange dateRange) {
        StringBuilder sb = new StringBuilder();
        for (TimeSpan timeSpan : timeline) {
            long remainingSpanTime = timeSpan.getDurationMillis();
            // Only the parts of the span inside the range are drawn.
            if (dateRange != null) {
                // intervalSinceDateMillis(a, b) is b minus a, so skip is how far the span starts
                // before the range and diff is how far it ends after it; only positive values
                // shorten the span.
                long skip = DateUtil.intervalSinceDateMillis(timeSpan.getStart(), dateRange.getStartDate());
                if (skip > 0) { remainingSpanTime -= skip; }
                long diff = DateUtil.intervalSinceDateMillis(dateRange.getEndDate(), timeSpan.getEnd());
                if (diff > 0) { remainingSpanTime -= diff; }
            }
            // The minus one reserves the closing bar, so a span takes its rounded character count
            // in total. Example at one minute per character: a 30-minute span gives 29; one dash
            // leaves 28 for the title, any shortfall in the title becomes dashes, and the bar
            // brings it to 30.
            int neededCharacters = (int)Math.round(remainingSpanTime / (double)mDurationPerCharacterMillis) - 1;
            if (neededCharacters >= 1) {
                sb.append("-");
                --neededCharacters;
            }
            if (neededCharacters > 0) {
                String desc = StringUtil.prefix(titleFromSpan(timeSpan), neededCharacters);
                sb.append(desc);
                neededCharacters -= desc.length();
            }
            if (neededCharacters > 0) {
                sb.append(StringUtil.repeat(neededCharacters, "-"));
            }
            sb.append("|");
        }
        return sb.toString();
    }

    /**
     * An AIRING span must carry airing data here, since Guava's Optional.get throws when it is
     * absent.
     */
    private static String titleFromSpan(TimeSpan timeSpan) {
        switch (timeSpan.getKind()) {
            case AIRING:
                return timeSpan.getAiringData().get().getShowTitle();
            case ERROR:
                return "Error";
            case EMPTY:
                return "Empty";
            case UNKNOWN:
                return "Unknown";
            default:
                throw new IllegalStateException("Unknown TimeSpan.Kind: " + timeSpan.getKind());
        }
    }

}
