/*
 * Turns recorded and guide airings into display text: a weekday date, a start–end time range, a
 * relative "Starts in / Started ago / Ended ago" phrase, and localized schedule summaries. Each
 * method is static and comes in a RecordedAiringType and a GuideAiringType form. For relative
 * time, a BroadcastState subtype chooses both the format string and the interval, and the interval
 * is then turned into words by DisplayFormatter. Schedule summaries put ChannelFormatter names
 * together with these date and time strings in a LocalizedStringsFormatter built on a string
 * resource.
 */
package com.raltania.tablo.viewmodel.formatters;

import com.raltania.tablo.model.objects.guide.BroadcastState;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.recorded.RecordedChannel;
import com.raltania.tablo.model.objects.types.GuideAiringType;
import com.raltania.tablo.model.objects.types.RecordedAiringType;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.localization.LocalizedStringsFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AiringDetailsFormatter {

    /**
     * Pattern gives the abbreviated weekday, full month name, two-digit day and four-digit year.
     * The default locale is read once when the class loads, so a later change of default locale
     * does not change this output.
     */
    private final static SimpleDateFormat WEEKDAY_DATE_FORMAT =
            new SimpleDateFormat("EEE MMMM dd, yyyy", Locale.getDefault());

    /**
     * Gives the same string as weekdayAirDateForAiring; both format the air date with
     * WEEKDAY_DATE_FORMAT.
     */
    public static String weekdayTitleForAiring(RecordedAiringType iAiringType) {

        return WEEKDAY_DATE_FORMAT.format(iAiringType.getAiringInfo().getAirDate());

    }

    public static String weekdayAirDateForAiring(RecordedAiringType iAiringType) {

        return WEEKDAY_DATE_FORMAT.format(iAiringType.getAiringInfo().getAirDate());

    }

    /**
     * The range runs from the air date to the air date plus the duration, with both ends in the
     * short time style of DisplayFormatter.formattedTimeRange.
     */
    public static String timeRangeForAiring(RecordedAiringType iAiringType) {

        return DisplayFormatter.formattedTimeRange(
                iAiringType.getAiringInfo().getAirDate(),
                iAiringType.getAiringInfo().getDurationMilliseconds()
        );

    }

    public static String weekdayTitleForAiring(GuideAiringType iAiringType) {

        return WEEKDAY_DATE_FORMAT.format(iAiringType.getAiringInfo().getAirDate());

    }

    public static String weekdayAirDateForAiring(GuideAiringType iAiringType) {

        return WEEKDAY_DATE_FORMAT.format(iAiringType.getAiringInfo().getAirDate());

    }

    public static String timeRangeForAiring(GuideAiringType iAiringType) {

        // Guide airings read their duration through getDurationMillis, while recorded airings use
        // getDurationMilliseconds.
        return DisplayFormatter.formattedTimeRange(
                iAiringType.getAiringInfo().getAirDate(),
                iAiringType.getAiringInfo().getDurationMillis()
        );

    }

    public static LocalizedString relativeDisplayTime(GuideAiringType iGuideAiringType) {

        // Uses the clock at the moment of the call; pass a fixed date to the two-argument overload
        // for repeatable output.
        return relativeDisplayTime(iGuideAiringType, new Date());

    }

    public static LocalizedString relativeDisplayTime(GuideAiringType iGuideAiringType, Date iCurrentDate) {

        // The one state object drives both the format and the interval, so the two always belong
        // to the same state.
        BroadcastState pBroadcastState = BroadcastState.create(iGuideAiringType.getAiringInfo(), iCurrentDate);
        String pFormat = relativeDisplayTimeFormat(pBroadcastState);
        long pInterval = relativeDisplayTimeInterval(pBroadcastState);
        String pFormattedInterval = relativeDisplayFormattedInterval(pInterval);

        return new LocalizedString(String.format(pFormat, pFormattedInterval));

    }

    public static LocalizedString relativeDisplayTime(BroadcastState iBroadcastState, Date iCurrentDate) {

        String pFormat = relativeDisplayTimeFormat(iBroadcastState);
        long pInterval = relativeDisplayTimeInterval(iBroadcastState);
        String pFormattedInterval = relativeDisplayFormattedInterval(pInterval);

        return new LocalizedString(String.format(pFormat, pFormattedInterval));

    }

    public static String relativeDisplayTimeFormat(BroadcastState iBroadcastState) {

        // These are plain English literals. Each has a single %s, which receives the formatted
        // interval.
        final String kRelativeDateStartsInFormat = "Starts in %s";
        final String kRelativeDateStartedFormat = "Started %s ago";
        final String kRelativeDateEndedFormat = "Ended %s ago";

        String pFormat;

        if (iBroadcastState instanceof BroadcastState.NotStarted) {

            pFormat = kRelativeDateStartsInFormat;

        } else if (iBroadcastState instanceof BroadcastState.Broadcasting) {

            pFormat = kRelativeDateStartedFormat;

        } else if (iBroadcastState instanceof BroadcastState.Ended) {

            pFormat = kRelativeDateEndedFormat;

        } else {

            // Any BroadcastState subtype other than these three is rejected, in the same way as in
            // relativeDisplayTimeInterval.
            throw new IllegalArgumentException("Unknown BroadcastState: " + iBroadcastState);

        }

        return pFormat;

    }

    public static long relativeDisplayTimeInterval(BroadcastState iBroadcastState) {

        long pInterval;

        if (iBroadcastState instanceof BroadcastState.NotStarted) {

            // A not-started interval is passed on unchanged.
            BroadcastState.NotStarted pNotStarted = iBroadcastState.cast();
            pInterval = pNotStarted.getStarts();

        } else if (iBroadcastState instanceof BroadcastState.Broadcasting) {

            BroadcastState.Broadcasting pBroadcasting = iBroadcastState.cast();
            // Started and ended values are negated. If a value is still negative after negation,
            // relativeDisplayFormattedInterval throws.
            pInterval = -pBroadcasting.getStarted();

        } else if (iBroadcastState instanceof BroadcastState.Ended) {

            BroadcastState.Ended pEnded = iBroadcastState.cast();
            pInterval = -pEnded.getEnded();

        } else {

            throw new IllegalArgumentException("Unknown BroadcastState: " + iBroadcastState);

        }

        return pInterval;

    }

    public static String relativeDisplayFormattedInterval(long iInterval) {

        // Negative intervals throw instead of being formatted.
        if (iInterval < 0) {

            throw new IllegalArgumentException("Cannot format negative interval: " + iInterval);

        }

        // Anything under 60,000 ms reads "less than one min". Otherwise the medium formatter shows
        // at most two units: 5,400,000 ms splits into 0 days, 1 hour and 30 minutes, giving "1 hr,
        // 30 mins" and so "Started 1 hr, 30 mins ago".
        return (iInterval < TimeUnit.SECONDS.toMillis(60))
                ? "less than one min"
                : DisplayFormatter.formattedDurationMillis(iInterval);

    }

    public static Localizable scheduleSummaryForAiring(RecordedAiringType iAiringType, RecordedChannel iChannel) {
        // The full channel name, weekday date and time range are handed to the
        // airing_schedule_summary resource in that order.
        Localizable channelName = ChannelFormatter.formatChannelName(iChannel);
        LocalizedString date = new LocalizedString(weekdayAirDateForAiring(iAiringType));
        LocalizedString time = new LocalizedString(timeRangeForAiring(iAiringType));
        LocalizedString formatter = new LocalizedString(R.string.airing_schedule_summary);
        return new LocalizedStringsFormatter(formatter, channelName, date, time);
    }

    public static Localizable scheduleSummaryForAiring(GuideAiringType iAiringType, GuideChannel iChannel) {
        Localizable channelName = ChannelFormatter.formatChannelName(iChannel);
        LocalizedString date = new LocalizedString(weekdayAirDateForAiring(iAiringType));
        LocalizedString time = new LocalizedString(timeRangeForAiring(iAiringType));
        LocalizedString formatter = new LocalizedString(R.string.airing_schedule_summary);
        return new LocalizedStringsFormatter(formatter, channelName, date, time);
    }

    public static Localizable scheduleSummaryWithoutWeekdayForAiring(
            RecordedAiringType iAiringType,
            RecordedChannel iChannel) {

        // Uses the short channel name and only the time range, with no date, for the
        // airing_schedule_summary_wo_weekday resource.
        Localizable channelName = ChannelFormatter.formatChannelShortName(iChannel);
        LocalizedString time = new LocalizedString(timeRangeForAiring(iAiringType));
        LocalizedString formatter = new LocalizedString(R.string.airing_schedule_summary_wo_weekday);
        return new LocalizedStringsFormatter(formatter, channelName, time);

    }

    public static Localizable scheduleSummaryWithoutWeekdayForAiring(
            GuideAiringType iAiringType,
            GuideChannel iChannel) {

        Localizable channelName = ChannelFormatter.formatChannelShortName(iChannel);
        LocalizedString time = new LocalizedString(timeRangeForAiring(iAiringType));
        LocalizedString formatter = new LocalizedString(R.string.airing_schedule_summary_wo_weekday);
        return new LocalizedStringsFormatter(formatter, channelName, time);

    }

}
