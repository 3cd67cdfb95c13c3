/*
 * Closed set of three schedule timeline modes: Live carries a duration, Fixed a start and a
 * duration, and FullGuide an end date. Callers test the mode with isLive, isFixed or isFullGuide,
 * then use cast() to reach the subclass getters.
 */
package com.raltania.tablo.leanback.ui.livetv.schedule;

import java.util.Date;

public abstract class ScheduleTimeBehaviour {

    /**
     * Only the nested classes can call this private constructor, so Live, Fixed and FullGuide are
     * the only possible subclasses.
     */
    private ScheduleTimeBehaviour() {
    }

    public static final class Live extends ScheduleTimeBehaviour {

        private final long mDurationMillis;

        public Live(long durationMillis) {
            mDurationMillis = durationMillis;
        }

        public long getDurationMillis() {
            return mDurationMillis;
        }

    }

    public static final class Fixed extends ScheduleTimeBehaviour {

        private final Date mStart;
        private final long mDurationMillis;

        public Fixed(Date start, long durationMillis) {
            mStart = start;
            mDurationMillis = durationMillis;
        }

        public Date getStart() {
            return mStart;
        }

        public long getDurationMillis() {
            return mDurationMillis;
        }

    }

    public static final class FullGuide extends ScheduleTimeBehaviour {

        private static final String TAG = FullGuide.class.getSimpleName();

        private final Date mEndDate;

        public FullGuide(Date endDate) {
            mEndDate = endDate;
        }

        public Date getEndDate() {
            return mEndDate;
        }

    }

    public boolean isLive() {
        return (this instanceof Live);
    }

    public boolean isFixed() {
        return (this instanceof Fixed);
    }

    public boolean isFullGuide() {
        return (this instanceof FullGuide);
    }

    /**
     * Unchecked cast whose target type is inferred at the call site. A wrong guess throws
     * ClassCastException where the result is used, so check the matching isX method first.
     */
    public <T extends ScheduleTimeBehaviour> T cast() {
        return (T) this;
    }

}
