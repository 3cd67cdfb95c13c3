/*
 * Models a span between two dates and answers containment, subrange and overlap questions by
 * comparing millisecond values. Every factory builds its end date from a start plus a duration,
 * and the string and "now" forms both feed the Date-based one. Duration comes from DateUtil as end
 * minus start. Equality and hash use both dates, so two ranges over the same instants are equal.
 */
package com.raltania.tablo.model.dates;

import com.raltania.common.utils.HashUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * An immutable span of time: the start is inclusive, the end exclusive.
 */
public final class DateRange {

    private final Date mStartDate;
    private final Date mEndDate;

    public DateRange(Date startDate, Date endDate) {
        mStartDate = startDate;
        mEndDate = endDate;
    }

    public static DateRange createWithOffsetFrom(Date startDate, long durationMillis) {
        return new DateRange(startDate, DateUtil.dateByAddingInterval(startDate, durationMillis));
    }

    /**
     * The start is a UTC date and time as the API writes it, e.g. "2015-11-27T13:00:00Z".
     */
    public static DateRange createWithOffsetFrom(String startDate, long durationMillis) throws ParseException {
        // A new formatter is made on each call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The trailing Z is matched as a literal, so without this line the text would be read in
        // the device time zone and shift the start.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return createWithOffsetFrom(format.parse(startDate), durationMillis);
    }

    public static DateRange createWithOffsetFromNow(long durationMillis) {
        return createWithOffsetFrom(new Date(), durationMillis);
    }

    /**
     * Ranges that only touch (one ends where the other starts) do not overlap.
     */
    public static boolean rangesOverlap(Date start1, Date end1, Date start2, Date end2) {
        // Example: [10, 20) and [20, 30) give 10 < 30 true but 20 < 20 false, so they do not
        // overlap; [10, 21) and [20, 30) do.
        return start1.getTime() < end2.getTime() && start2.getTime() < end1.getTime();
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public long getDurationMillis() {
        return DateUtil.intervalSinceDateMillis(mStartDate, mEndDate);
    }

    public int getDurationSeconds() {
        // The cast and toSeconds both truncate, so 1999 ms gives 1 second; an end before the start
        // gives a negative value.
        return (int) TimeUnit.MILLISECONDS.toSeconds(getDurationMillis());
    }

    public boolean contains(Date date) {
        // Example: the range [10, 20) contains 10 but not 20.
        return date.getTime() >= mStartDate.getTime() && date.getTime() < mEndDate.getTime();
    }

    public boolean isSubrangeOf(DateRange other) {
        // Either end may coincide with the other range's end, so every range is a subrange of
        // itself.
        return mStartDate.getTime() >= other.mStartDate.getTime() && mEndDate.getTime() <= other.mEndDate.getTime();
    }

    public boolean overlapsWith(DateRange other) {
        return rangesOverlap(mStartDate, mEndDate, other.mStartDate, other.mEndDate);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DateRange)) return false;
        DateRange other = (DateRange) o;
        return mStartDate.equals(other.mStartDate) && mEndDate.equals(other.mEndDate);
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mStartDate.hashCode(), mEndDate.hashCode());
    }

    @Override
    public String toString() {
        return "DateRange(" + mStartDate + " - " + mEndDate + ")";
    }
}
