package com.raltania.tablo.viewmodel.formatters;

import com.raltania.common.utils.StringUtil;
import com.raltania.tablo.model.dates.DateUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Static date, time and duration formatting helpers. Most of them follow the default locale and
 * time zone at the moment of the call.
 */
public class DisplayFormatter {

    public static String formattedTimeRange(Date iStartDate, long iDurationMillis) {

        // The end time is start plus duration, so a range that crosses midnight shows only times,
        // such as "11:30 PM - 12:30 AM".
        Date pEndDate = DateUtil.dateByAddingInterval(iStartDate, iDurationMillis);

        DateFormat pDateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        return pDateFormat.format(iStartDate) + " - " + pDateFormat.format(pEndDate);

    }

    public static String formattedTime(Date iDate) {

        return formattedTime(iDate, false);

    }

    public static String formattedTime(Date iDate, boolean iTwelveHourClock) {

        String pTimeString;

        if (iTwelveHourClock) {

            Calendar pCalendar = Calendar.getInstance();
            pCalendar.setTime(iDate);

            // Calendar.HOUR runs 0 to 11, and AM_PM tells which half of the day it is.
            int pHour = pCalendar.get(Calendar.HOUR);
            int pMinute = pCalendar.get(Calendar.MINUTE);
            int pSecond = pCalendar.get(Calendar.SECOND);
            int pAmPm = pCalendar.get(Calendar.AM_PM);

            // Calendar.HOUR reports noon and midnight as 0
            if (pHour == 0) {

                pHour = 12;

            }

            // The 12-hour branch includes seconds and a fixed English AM/PM, unlike the locale
            // SHORT format in the other branch.
            pTimeString = String.valueOf(pHour) + ":" + zeroPadded(pMinute) + ":" +
                    zeroPadded(pSecond) + " " + ((pAmPm == Calendar.AM) ? "AM" : "PM");

        } else {

            pTimeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(iDate);

        }

        return pTimeString;

    }

    private static String zeroPadded(int iNumber) {

        // Only non-negative values below 10 get padded, which covers minutes and seconds. For
        // example, 5 becomes "05".
        return (iNumber < 10) ? "0" + iNumber : String.valueOf(iNumber);

    }

    public static String formattedDate(Date iDate) {

        return formattedDate(iDate, true);

    }

    public static String formattedDate(Date iDate, boolean iFullStyle) {

        int pFormat = iFullStyle ? DateFormat.FULL : DateFormat.LONG;
        DateFormat pDateFormat = DateFormat.getDateInstance(pFormat);

        return pDateFormat.format(iDate);

    }

    /**
     * Formats a shortened date as "MMM dd yyyy", e.g. "Feb 14 1984".
     * The year is left out if requested and the date is in the current year.
     *
     * @param iDate             date
     * @param iOmitCurrentYear  whether the year should be left out for dates in the current year
     * @return short formatted date
     */
    public static String formattedDateShort(Date iDate, boolean iOmitCurrentYear) {

        Calendar pDefaultCalendar = Calendar.getInstance();
        Calendar pSpecificCalendar = Calendar.getInstance();
        pSpecificCalendar.setTime(iDate);
        String pFormat;
        // The year is dropped only when it is requested and the date falls in the calendar year of
        // the current moment in the default time zone.
        if (pDefaultCalendar.get(Calendar.YEAR) == pSpecificCalendar.get(Calendar.YEAR) && iOmitCurrentYear) {
            pFormat = "MMM dd";
        } else {
            pFormat = "MMM dd yyyy";
        }
        // A new formatter is created on each call with the default locale, so it is not shared
        // between threads.
        SimpleDateFormat pDateFormatter = new SimpleDateFormat(pFormat);

        return pDateFormatter.format(iDate);

    }

    /**
     * Formats a date without its year, e.g. "February 14", or "Friday, February 14"
     * with the week day.
     *
     * @param iDate date in Date instance
     * @param iLong whether the week day is included
     * @return formatted date
     */
    public static String formattedDateNoYear(Date iDate, boolean iLong) {

        String pFormat = iLong ? "EEEE, MMMM d" : "MMMM d";
        return android.text.format.DateFormat.format(pFormat, iDate).toString();

    }

    /**
     * Formats a date without its year using the short month name, e.g. "Feb 14", or
     * "Friday, Feb 14" with the week day.
     *
     * @param iDate date in Date instance
     * @param iLong whether the week day is included
     * @return formatted date
     */
    public static String formattedShortDateNoYear(Date iDate, boolean iLong) {

        String pFormat = iLong ? "EEEE, MMM d" : "MMM d";
        return android.text.format.DateFormat.format(pFormat, iDate).toString();

    }

    /**
     * Formats the duration until a date, in terms of years, months, and days.
     *
     * @param iStartDate Start date
     * @param iEndDate   End date
     * @return a string representing the duration, in one of these formats:
     * "" [less than one day], "{days} day(s)" [less than one month],
     * "{months} month(s)", "{years} year(s)", "{years} year(s), {months} month(s)"
     * Examples:
     * "1 day" (if end date is one day later)
     * "6 days" (if end date is six days later)
     * "1 month" (if end date is 38 days later)
     * "2 years, 6 months" (if end date is 2 years 6 months later)
     */
    public static String formattedIntervalUntilDate(Date iStartDate, Date iEndDate) {

        // The average year length absorbs leap days, while months are treated as a flat 30 days.
        // This is why 38 days gives "1 month" and the 8 leftover days are dropped.
        final float kDaysInYear = 365.25f;
        final int kDaysInMonth = 30;

        long pDuration = DateUtil.intervalSinceDateMillis(iStartDate, iEndDate);

        // The conversion truncates toward zero. Durations under one day, or negative ones, yield 0
        // days and so an empty string.
        long pDurationInDays = Math.max(0L, TimeUnit.MILLISECONDS.toDays(pDuration));

        // Gets years between the days
        long pYears = (long) Math.floor(pDurationInDays / kDaysInYear);

        // Gets months between the days
        long pMonths = (pDurationInDays - (long) Math.floor(pYears * kDaysInYear)) / kDaysInMonth;

        // Gets remaining days that don't fit into a month boundary. Only shown when
        // there are no whole years or months.
        long pDurationInDaysNotInYearsOrMonths = pDurationInDays - (long) Math.floor(kDaysInYear * pYears) - (kDaysInMonth * pMonths);

        String pDurationString = "";

        if (pYears > 0) {

            pDurationString = pYears + " " + StringUtil.pluralizeForCount(pYears, "year");

        }

        if (pMonths > 0) {

            if (!pDurationString.isEmpty()) {

                pDurationString = pDurationString + ", ";

            }

            pDurationString = pDurationString + pMonths + " " + StringUtil.pluralizeForCount(pMonths, "month");

        }

        // Days appear only when there are no whole years or months, so "1 month, 3 days" is never
        // produced.
        if ((pYears < 1) && (pMonths < 1) && (pDurationInDaysNotInYearsOrMonths > 0)) {

            pDurationString = pDurationString + pDurationInDaysNotInYearsOrMonths + " " + StringUtil.pluralizeForCount(pDurationInDaysNotInYearsOrMonths, "day");

        }

        return pDurationString;

    }

    /**
     * Formats duration in days
     *
     * @param iDurationMillis duration in millis
     * @return formatted duration
     */
    public static String formattedDurationInDays(long iDurationMillis) {

        return DURATION_FORMATTER_DAYS.format(iDurationMillis);

    }

    /**
     * Formats duration in days, hours, minutes, showing at most two units.
     *
     * @param iDurationMillis duration in millis
     * @return formatted duration
     */
    public static String formattedDurationMillis(long iDurationMillis) {

        return DURATION_FORMATTER_MEDIUM.format(iDurationMillis);

    }

    /**
     * formats an interval using the format "[-][H:]MM:SS"
     *
     * @param iIntervalMillis time interval in milliseconds
     * @return interval as time string
     */
    public static String formattedIntervalMillis(long iIntervalMillis) {

        return DURATION_FORMATTER_NUMERIC_SHORT.format(iIntervalMillis);

    }

    /**
     * formats an interval in days, hours and minutes
     *
     * @param iIntervalMillis time interval in milliseconds
     * @return interval as duration string
     */
    public static String formattedIntervalMillisLong(long iIntervalMillis) {

        return DURATION_FORMATTER_LONG.format(iIntervalMillis);

    }

    public static String formattedTimeZoneOffset(int iTimeZoneOffsetMillis) {

        StringBuilder pStringBuilder = new StringBuilder();

        if (iTimeZoneOffsetMillis >= 0) {

            pStringBuilder.append("+");

        } else {

            pStringBuilder.append("-");

        }

        int pTimeZoneOffsetAbsoluteMilliseconds = Math.abs(iTimeZoneOffsetMillis);
        int pMillisecondsPerHour = 60 * 60 * 1000;
        int pHoursOffset = (pTimeZoneOffsetAbsoluteMilliseconds / pMillisecondsPerHour);
        // The remainder after whole hours, converted to minutes. For example, -12,600,000 ms gives
        // "-03:30". A zero offset shows as "+00:00".
        int pMinutesOffset = (pTimeZoneOffsetAbsoluteMilliseconds - (pMillisecondsPerHour * pHoursOffset)) / (60 * 1000);

        return pStringBuilder.append(String.format(Locale.ENGLISH, "%02d", pHoursOffset)).append(":").append(String.format(Locale.ENGLISH, "%02d", pMinutesOffset)).toString();

    }

    private final static Formatter<Long> DURATION_FORMATTER_DAYS = new Formatter<Long>() {

        @Override
        public String format(Long iInput) {

            // Always shows whole days, truncated. For example, 47 hours gives "1 day", and 0 gives
            // "0 days".
            DurationComponents pDurationComponents = DurationComponents.fromMillis(iInput);
            String pFmt = "%d %s";
            String pFormattedDuration;

            String pS = "";

            if (pDurationComponents.days != 1) {

                pS = "s";

            }

            pFormattedDuration = String.format(Locale.getDefault(), pFmt, pDurationComponents.days, "day" + pS);

            return pFormattedDuration;

        }

    };

    private final static Formatter<Long> DURATION_FORMATTER_LONG = new Formatter<Long>() {

        @Override
        public String format(Long iInput) {

            DurationComponents pDurationComponents = DurationComponents.fromMillis(iInput);

            String pSeparatorFmt = "%d %s";
            String pS = "";
            String pDayStr = "";

            // Joins every non-zero unit among days, hours and minutes in that order; seconds are
            // dropped. For example, 90,061,000 ms gives "1 day, 1 hr, 1 min".
            if (pDurationComponents.days > 0) {

                if (pDurationComponents.days != 1) {

                    pS = "s";

                }

                pDayStr = String.format(Locale.getDefault(), pSeparatorFmt, pDurationComponents.days, "day" + pS);

            }

            String pHourStr = "";

            if (pDurationComponents.hours > 0) {

                pS = "";

                if (pDurationComponents.hours != 1) {

                    pS = "s";

                }

                if (!pDayStr.isEmpty()) {

                    // Once a unit has been written, the separator format switches to a comma form
                    // and stays that way for the rest of the units.
                    pSeparatorFmt = ", %d %s";

                }

                pHourStr =
                        pDayStr + String.format(Locale.getDefault(), pSeparatorFmt, pDurationComponents.hours, "hr" + pS);

            } else {

                pHourStr = pDayStr;

            }

            String pMinuteStr = "";

            if (pDurationComponents.minutes > 0) {

                pS = "";

                if (pDurationComponents.minutes != 1) {

                    pS = "s";

                }

                if (!pHourStr.isEmpty()) {

                    pSeparatorFmt = ", %d %s";

                }

                pMinuteStr =
                        pHourStr + String.format(Locale.getDefault(), pSeparatorFmt, pDurationComponents.minutes, "min" + pS);

            } else {

                pMinuteStr = pHourStr;

            }

            String pFormattedDuration = pMinuteStr;

            // When days, hours and minutes are all zero, including for negative input, the result
            // is "<1 min".
            if (pFormattedDuration.length() == 0) {

                pFormattedDuration = "<1 min";

            }

            return pFormattedDuration;

        }

    };

    private final static Formatter<Long> DURATION_FORMATTER_MEDIUM = new Formatter<Long>() {

        @Override
        public String format(Long iInput) {

            DurationComponents pDurationComponents = DurationComponents.fromMillis(iInput);

            String pSeparatorFmt = "%d %s";
            String pS = "";
            String pDayStr = "";

            int pNonZeroComponentsSeen = 0;

            if (pDurationComponents.days > 0) {

                pNonZeroComponentsSeen++;

                if (pDurationComponents.days != 1) {

                    pS = "s";

                }

                pDayStr = String.format(Locale.getDefault(), pSeparatorFmt, pDurationComponents.days, "day" + pS);

            }

            String pHourStr = "";

            // The medium format shows at most two units, and only adjacent ones. Days and minutes
            // without hours become days alone. For example, 1 day 0 hr 5 min gives "1 day".
            if (pDurationComponents.hours > 0 && pNonZeroComponentsSeen < 2) {

                pNonZeroComponentsSeen++;

                pS = "";

                if (pDurationComponents.hours != 1) {

                    pS = "s";

                }

                if (!pDayStr.isEmpty()) {

                    pSeparatorFmt = ", %d %s";

                }

                pHourStr =
                        pDayStr + String.format(Locale.getDefault(), pSeparatorFmt, pDurationComponents.hours, "hr" + pS);

            } else {

                pHourStr = pDayStr;

            }

            String pMinuteStr = "";

            if (pDurationComponents.minutes > 0 &&
                    (pNonZeroComponentsSeen == 0 || (pNonZeroComponentsSeen < 2 && pDurationComponents.hours > 0))) {

                pS = "";

                if (pDurationComponents.minutes != 1) {

                    pS = "s";

                }

                if (!pHourStr.isEmpty()) {

                    pSeparatorFmt = ", %d %s";

                }

                pMinuteStr =
                        pHourStr + String.format(Locale.getDefault(), pSeparatorFmt, pDurationComponents.minutes, "min" + pS);

            } else {

                pMinuteStr = pHourStr;

            }

            String pFormattedDuration = pMinuteStr;

            if (pFormattedDuration.length() == 0) {

                pFormattedDuration = "<1 min";

            }

            return pFormattedDuration;

        }

    };

    public final static Formatter<Long> DURATION_FORMATTER_NUMERIC_SHORT = new Formatter<Long>() {
        @Override
        public String format(Long input) {
            // Works on the absolute value and prepends the sign at the end, so -65,000 ms gives
            // "-01:05". Long.MIN_VALUE stays negative under Math.abs.
            boolean negative = input < 0;
            input = Math.abs(input);

            long hours = TimeUnit.MILLISECONDS.toHours(input);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(input) - TimeUnit.HOURS.toMinutes(hours);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(input) - TimeUnit.HOURS.toSeconds(hours) -
                    TimeUnit.MINUTES.toSeconds(minutes);

            StringBuilder bld = new StringBuilder();
            // Hours are not padded and appear only when non-zero. For example, 3,725,000 ms gives
            // "1:02:05".
            if (hours > 0) {
                bld.append(hours);
                bld.append(':');
            }
            if (minutes < 10) {
                bld.append('0');
            }
            bld.append(minutes);
            bld.append(':');
            if (seconds < 10) {
                bld.append('0');
            }
            bld.append(seconds);

            if (negative) {
                bld.insert(0, '-');
            }
            return bld.toString();
        }
    };

    /**
     * Splits a millisecond count into days plus the remainders below each unit. Each field is what
     * is left after the larger units are removed.
     */
    private final static class DurationComponents {

        public long milliseconds;
        public long seconds;
        public long minutes;
        public long hours;
        public long days;

        public static DurationComponents fromMillis(long iInput) {

            DurationComponents pResult = new DurationComponents();

            // TimeUnit conversions truncate toward zero, so for negative input every component is
            // zero or negative.
            pResult.days = TimeUnit.MILLISECONDS.toDays(iInput);
            pResult.hours = TimeUnit.MILLISECONDS.toHours(iInput) - TimeUnit.DAYS.toHours(pResult.days);
            pResult.minutes = TimeUnit.MILLISECONDS.toMinutes(iInput) - TimeUnit.HOURS.toMinutes(pResult.hours) - TimeUnit.DAYS.toMinutes(pResult.days);
            pResult.seconds = TimeUnit.MILLISECONDS.toSeconds(iInput) - TimeUnit.MINUTES.toSeconds(pResult.minutes) - TimeUnit.HOURS.toSeconds(pResult.hours) - TimeUnit.DAYS.toSeconds(pResult.days);
            pResult.milliseconds =
                    iInput - TimeUnit.SECONDS.toMillis(pResult.seconds) - TimeUnit.MINUTES.toMillis(pResult.minutes) - TimeUnit.HOURS.toMillis(pResult.hours) - TimeUnit.DAYS.toMillis(pResult.days);

            return pResult;

        }

    }

}
