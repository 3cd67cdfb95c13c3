/*
 * Models one stretch of a channel's schedule: a start, a duration, an end fixed from them at
 * construction, a kind, and optional airing data. Of the factories, only makeAiringTimeSpan
 * attaches airing data. Every kind except AIRING is splittable, so those spans can be cut at a
 * date, divided at fixed boundaries, or merged with an adjacent span of the same kind. Cut and
 * merged spans carry no airing data, while divided pieces keep it. match lets change-set matching
 * compare two spans, deferring to AiringData for airings.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.changesets.match.MatchResult;
import com.raltania.changesets.match.Matchable;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.model.objects.guide.GuideAiring;
import com.raltania.tablo.model.objects.guide.GuideShow;
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.exceptions.SplittingException;

import java.util.Date;
import java.util.List;

public class TimeSpan implements Matchable<TimeSpan> {

    /**
     * AIRING is the only kind isSplittable rejects; the other three are handled alike by the
     * cutting, dividing and merging code.
     */
    public enum Kind {
        UNKNOWN,
        AIRING,
        EMPTY,
        ERROR
    }

    private final Date mStart;
    private final long mDurationMillis;
    private final Date mEnd;
    private final Optional<AiringData> mAiringData;
    private final Kind mKind;

    public TimeSpan(Date start, long durationMillis, Kind kind) {
        this(start, durationMillis, kind, Optional.<AiringData>absent());
    }

    public TimeSpan(Date start, long durationMillis, Kind kind, Optional<AiringData> airingDataOptional) {
        mStart = start;
        mDurationMillis = durationMillis;
        mEnd = new Date(start.getTime() + durationMillis);
        mKind = kind;
        mAiringData = airingDataOptional;
    }

    public Date getStart() {
        return mStart;
    }

    public Date getEnd() {
        return mEnd;
    }

    public Optional<AiringData> getAiringData() {
        return mAiringData;
    }

    public long getDurationMillis() {
        return mDurationMillis;
    }

    public Kind getKind() {
        return mKind;
    }

    public boolean isError() {
        return getKind() == Kind.ERROR;
    }

    public boolean isAiring() {
        return getKind() == Kind.AIRING;
    }

    public boolean isEmpty() {
        return getKind() == Kind.EMPTY;
    }

    public boolean isUnknown() {
        return getKind() == Kind.UNKNOWN;
    }

    public boolean isSplittable() {
        // NOTE: The comparisons against Kind ensure that all cases in Kind are handled.
        switch (getKind()) {
            case UNKNOWN:
            case EMPTY:
            case ERROR:
                return true;
            case AIRING:
                return false;
            default:
                throw new IllegalStateException("Unknown TimeSpan.Kind: " + getKind());
        }
    }

    // Splits the timespan starting at the beginning until the provided date
    public TimeSpan splitBeginningTo(Date splitDate) throws SplittingException {
        if (!isSplittable()) {
            throw new SplittingException.NotSplittableException("TimeSpan is not splittable: " + this);
        }
        // The cut must fall strictly after the start and no later than the end, so the head is
        // never empty. For example, a 10:00 span of 60 minutes cut at 10:20 gives 10:00 for 20
        // minutes.
        if (splitDate.after(mStart) && splitDate.getTime() <= mEnd.getTime()) {
            long startDuration = DateUtil.intervalSinceDateMillis(mStart, splitDate);
            return new TimeSpan(mStart, startDuration, mKind);
        } else {
            throw new SplittingException.DateOutOfRangeException("TimeSpan date is out of range: " + this);
        }
    }

    public TimeSpan splitEndingFrom(Date splitDate) throws SplittingException {
        if (!isSplittable()) {
            throw new SplittingException.NotSplittableException("TimeSpan is not splittable: " + this);
        }
        // Here the cut may equal the start but must come before the end, so the tail is never
        // empty. The same 10:00 to 11:00 span cut at 10:20 gives 10:20 for 40 minutes.
        if (splitDate.getTime() >= mStart.getTime() && splitDate.before(mEnd)) {
            long startDuration = DateUtil.intervalSinceDateMillis(splitDate, mEnd);
            return new TimeSpan(splitDate, startDuration, mKind);
        } else {
            throw new SplittingException.DateOutOfRangeException("TimeSpan date is out of range: " + this);
        }
    }

    /**
     * Cuts a splittable span at every multiple of durationThreshold counted from baseDate.
     * durationThreshold must not be zero, or the remainder below throws ArithmeticException.
     */
    public List<TimeSpan> divided(long durationThreshold, Date baseDate) {
        if (!isSplittable()) {
            throw new UnsupportedOperationException("Dividing not support for: " + this);
        }
        List<TimeSpan> timeSpans = Lists.newArrayList();

        long remainingDuration = getDurationMillis();
        long timeSinceBoundary = DateUtil.intervalSinceDateMillis(baseDate, getStart()) % durationThreshold;
        // Java's remainder keeps the sign of the start's offset from baseDate. After the base, a
        // remainder r leaves threshold minus r to the next boundary, or a full threshold when r is
        // zero. Before the base, -r reaches the next boundary. With base 10:00 and a 30-minute
        // threshold, a start of 10:10 gives 20 minutes and a start of 9:50 gives 10.
        long currentDuration = timeSinceBoundary >= 0 ? durationThreshold - timeSinceBoundary : -timeSinceBoundary;
        long currentOffset = 0;

        // Handle the segment that takes us to the next boundary.
        if (currentDuration <= remainingDuration) {
            TimeSpan first = new TimeSpan(getStart(), currentDuration, getKind(), getAiringData());
            timeSpans.add(first);
            currentOffset += currentDuration;
            remainingDuration -= currentDuration;
        }

        // Add the remaining durations as separate timespans.
        while (remainingDuration > 0) {
            Date currentStart = DateUtil.dateByAddingInterval(getStart(), currentOffset);
            currentDuration = Math.min(remainingDuration, durationThreshold);
            TimeSpan timeSpan = new TimeSpan(currentStart, currentDuration, getKind(), getAiringData());
            timeSpans.add(timeSpan);
            currentOffset += currentDuration;
            remainingDuration -= currentDuration;
        }
        return timeSpans;
    }

    /**
     * Merges two neighbouring spans, returning one span or both in their original order. Two
     * airings collapse only when equal in start, duration and kind. Spans of the same splittable
     * kind merge when the first ends exactly where the second starts: EMPTY 9:00 to 10:00 and
     * EMPTY 10:00 to 11:00 become one two-hour EMPTY span. Any other pair comes back unchanged.
     */
    public static List<TimeSpan> consolidate(TimeSpan one, TimeSpan two) {
        if (one.getKind() == Kind.AIRING && two.getKind() == Kind.AIRING) {
            if (one.equals(two)) {
                return Lists.newArrayList(one);
            } else {
                return Lists.newArrayList(one, two);
            }
        }

        if (one.isSplittable() && one.getKind().equals(two.getKind())) {
            if (one.getEnd().equals(two.getStart())){
                long combinedDuration = DateUtil.intervalSinceDateMillis(one.getStart(), two.getEnd());
                TimeSpan combined = new TimeSpan(one.getStart(), combinedDuration, one.getKind());
                return Lists.newArrayList(combined);
            } else {
                return Lists.newArrayList(one, two);
            }
        } else {
            return Lists.newArrayList(one, two);
        }
    }

    public static TimeSpan makeUnknownTimeSpan(Date start, long duration) {
        return new TimeSpan(start, duration, Kind.UNKNOWN);
    }

    public static TimeSpan makeAiringTimeSpan(GuideAiring airing, GuideShow show) {
        AiringData airingData = new AiringData(airing, show);
        Date startDate = airing.getAiringInfo().getAirDate();
        // The guide gives seconds, so the duration is scaled to milliseconds like every other
        // duration in this class.
        long duration = airing.getAiringInfo().getDurationSeconds() * 1000;
        return new TimeSpan(startDate, duration, Kind.AIRING, Optional.of(airingData));
    }

    public static TimeSpan makeEmptyTimeSpan(Date start, long duration) {
        return new TimeSpan(start, duration, Kind.EMPTY);
    }

    public static TimeSpan makeErrorTimeSpan(Date start, long duration) {
        return new TimeSpan(start, duration, Kind.ERROR);
    }

    // Equality compares start, duration and kind; airing data is not compared.
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof  TimeSpan)) {
            return false;
        }
        TimeSpan otherTimeSpan = (TimeSpan)other;
        return (mStart.equals(otherTimeSpan.getStart()) &&
                mDurationMillis == otherTimeSpan.getDurationMillis() &&
                mKind == otherTimeSpan.getKind());
    }

    @Override
    public int hashCode() {
        return HashUtil.combine(mKind.hashCode(), mStart.hashCode(), mAiringData.hashCode(), (int)mDurationMillis);
    }

    @Override
    public String toString() {
        return "TimeSpan(" + mKind + ", start=" + mStart + ", duration=" + mDurationMillis + ")";
    }

    @Override
    public MatchResult match(TimeSpan other) {
        // Two airings are compared by their AiringData, so both must carry it. Spans of the same
        // other kind are the same identity only when equal. Spans of different kinds, including an
        // airing against a non-airing, are always different identities.
        if (getKind() == Kind.AIRING && other.getKind() == Kind.AIRING) {
            return getAiringData().get().match(other.getAiringData().get());
        }
        if (getKind() == other.getKind()) {
            return equals(other) ? MatchResult.SAME_IDENTITY_EQUAL_VALUE : MatchResult.DIFFERENT_IDENTITY;
        }
        return MatchResult.DIFFERENT_IDENTITY;
    }

}
