package com.raltania.tablo.model.dates;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic in milliseconds; days and start of day follow the device time zone.
 */
public final class DateUtil {

    private DateUtil() {
    }

    public static Date dateByAddingInterval(Date date, long intervalMillis) {
        return new Date(date.getTime() + intervalMillis);
    }

    public static Date dateByAddingDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adds calendar days, keeping the wall-clock time, so across a daylight-saving change one
        // day may be 23 or 25 hours.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    /**
     * The time from {@code from} to {@code to}: positive when {@code to} is later.
     */
    public static long intervalSinceDateMillis(Date from, Date to) {
        return to.getTime() - from.getTime();
    }

    /**
     * The time from the date to now: positive when the date is in the past.
     */
    public static long intervalSinceNow(Date date) {
        return intervalSinceDateMillis(date, new Date());
    }

    public static Date max(Date a, Date b) {
        return a.getTime() >= b.getTime() ? a : b;
    }

    /**
     * Whole calendar days from the day of {@code start} to the day of {@code end}.
     */
    public static int numberOfDaysBetween(Date start, Date end) {
        // Steps one day at a time, so the cost grows with the span. An end on or before the
        // start's day gives 0.
        Calendar from = Calendar.getInstance();
        from.setTime(startOfDay(start));
        Date endDay = startOfDay(end);
        int days = 0;
        // Counts calendar days, not 24-hour blocks, so a day with a daylight-saving change still
        // counts as one.
        while (from.getTime().before(endDay)) {
            from.add(Calendar.DAY_OF_YEAR, 1);
            days++;
        }
        return days;
    }

    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date distantPast() {
        return new Date(0);
    }

    /**
     * Rounds the date down to a whole number of intervals after (or before) the origin.
     */
    public static Date snapToIntervalMultiple(Date date, long intervalMillis, Date origin) {
        return snap(date, intervalMillis, origin, true);
    }

    public static Date snapToIntervalMultipleFromStartOfDay(Date date, long intervalMillis) {
        return snapToIntervalMultipleFromStartOfDay(date, intervalMillis, true);
    }

    /**
     * Counts intervals from the start of the date's day; rounds up when {@code roundDown} is false
     * (a date already on a multiple stays where it is).
     */
    public static Date snapToIntervalMultipleFromStartOfDay(Date date, long intervalMillis, boolean roundDown) {
        return snap(date, intervalMillis, startOfDay(date), roundDown);
    }

    private static Date snap(Date date, long intervalMillis, Date origin, boolean roundDown) {
        long offset = intervalSinceDateMillis(origin, date);
        // floorDiv rounds toward minus infinity, so dates before the origin also snap earlier:
        // with 30-minute intervals, an offset of -10 minutes gives -1 interval. An interval of 0
        // throws ArithmeticException.
        long intervals = Math.floorDiv(offset, intervalMillis);
        // Rounding up adds an interval only off a multiple: with 30-minute intervals, 40 minutes
        // becomes 60, and 60 stays 60.
        if (!roundDown && intervals * intervalMillis != offset) {
            intervals++;
        }
        return dateByAddingInterval(origin, intervals * intervalMillis);
    }
}
