/*
 * An immutable pair of grid positions, one pre-selected and one targeted, with value equality. Two
 * instances holding the same two positions compare equal and hash alike, so they can serve as keys
 * or be compared for change.
 */
package com.raltania.tablo.leanback.ui.showgrid;

import com.raltania.common.utils.HashUtil;

public final class ShowGridViewScrollTarget {

    private final int mPreSelectedPosition;
    private final int mTargetedPosition;

    public ShowGridViewScrollTarget(int preSelectedPosition, int targetedPosition) {
        mPreSelectedPosition = preSelectedPosition;
        mTargetedPosition = targetedPosition;
    }

    public int getPreSelectedPosition() {
        return mPreSelectedPosition;
    }

    public int getTargetedPosition() {
        return mTargetedPosition;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false instead of throwing.
        if (!(obj instanceof ShowGridViewScrollTarget)) {
            return false;
        }

        ShowGridViewScrollTarget that = (ShowGridViewScrollTarget) obj;

        return this.mPreSelectedPosition == that.mPreSelectedPosition && this.mTargetedPosition == that.mTargetedPosition;
    }

    @Override
    public int hashCode() {
        // Both positions feed the hash, matching the two fields that equals compares.
        return HashUtil.combine(
                mPreSelectedPosition,
                mTargetedPosition
        );
    }
}
