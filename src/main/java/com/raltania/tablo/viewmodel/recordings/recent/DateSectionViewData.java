/*
 * Immutable header value for one date group in the recent recordings list, pairing the group's
 * date with the label shown for it; two headers are equal only when both date and label match.
 */
package com.raltania.tablo.viewmodel.recordings.recent;

import com.raltania.tablo.viewmodel.localization.Localizable;

import java.util.Date;

public final class DateSectionViewData {
    private final Date mDate;
    private final Localizable mLabel;

    public DateSectionViewData(Date date, Localizable label) {
        mDate = date;
        mLabel = label;
    }

    public Date getDate() {
        return mDate;
    }

    public Localizable getLabel() {
        return mLabel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DateSectionViewData that = (DateSectionViewData) o;

        // Both fields are dereferenced here and in hashCode, so the constructor must be given a
        // non-null date and label.
        if (!mDate.equals(that.mDate)) return false;
        return mLabel.equals(that.mLabel);
    }

    @Override
    public int hashCode() {
        int result = mDate.hashCode();
        result = 31 * result + mLabel.hashCode();
        return result;
    }
}
