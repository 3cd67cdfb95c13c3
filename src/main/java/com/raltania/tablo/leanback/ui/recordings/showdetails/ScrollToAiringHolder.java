/*
 * Holds a request about one airing: its ObjectPath plus two flags, smooth scroll and open details.
 * Every field is final and set only in a constructor, so an instance never changes once built.
 * Equality and the hash cover all three fields. Two holders for the same path with the same flags
 * are therefore equal and can be matched against each other.
 */
package com.raltania.tablo.leanback.ui.recordings.showdetails;

import com.raltania.tablo.model.objects.paths.ObjectPath;

public final class ScrollToAiringHolder {
    private final ObjectPath mAiringPath;
    private final boolean mSmoothScroll;
    private final boolean mOpenDetails;

    public ScrollToAiringHolder(final ObjectPath item,
                                final boolean smoothScroll,
                                final boolean openDetails) {
        mAiringPath = item;
        mSmoothScroll = smoothScroll;
        mOpenDetails = openDetails;
    }

    /**
     * The two-argument form fixes smooth scroll to false and sets only the path and open-details
     * flag from its arguments.
     */
    public ScrollToAiringHolder(final ObjectPath item,
                                final boolean openDetails) {
        mAiringPath = item;
        mOpenDetails = openDetails;
        mSmoothScroll = false;
    }

    public ObjectPath getAiringPath() {
        return mAiringPath;
    }

    public boolean getSmoothScroll() {
        return mSmoothScroll;
    }

    public boolean getOpenDetails() {
        return mOpenDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ScrollToAiringHolder that = (ScrollToAiringHolder) o;

        // The two boolean flags are compared first because they are cheap; the path's own equals
        // decides only when both flags match.
        if (mSmoothScroll != that.mSmoothScroll) return false;
        if (mOpenDetails != that.mOpenDetails) return false;

        return mAiringPath.equals(that.mAiringPath);
    }

    @Override
    public int hashCode() {
        // Mixes the path hash with each flag as 0 or 1 using multiplier 31, matching equals; e.g.
        // path hash 10, smooth true, open false gives (10*31+1)*31+0 = 9641.
        int result = mAiringPath.hashCode();
        result = 31 * result + (mSmoothScroll ? 1 : 0);
        result = 31 * result + (mOpenDetails ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ScrollToAiringHolder {" +
                "mAiringPath=" + mAiringPath +
                ", mSmoothScroll" + mSmoothScroll +
                ", mOpenDetails" + mOpenDetails +
                '}';
    }
}
