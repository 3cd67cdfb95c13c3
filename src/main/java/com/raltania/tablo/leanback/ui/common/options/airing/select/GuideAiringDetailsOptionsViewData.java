/*
 * Immutable value that pairs an options-enabled flag with optional schedule offsets. Equality,
 * hashing and toString all use both fields, so equal instances give equal hash codes.
 */
package com.raltania.tablo.leanback.ui.common.options.airing.select;

import com.google.common.base.Optional;
import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;

public class GuideAiringDetailsOptionsViewData {

    private final boolean mOptionsEnabled;
    private final Optional<ScheduleOffsets> mOffsets;

    /**
     * mOffsets must not be null: equals and hashCode call methods on it, so a null here only
     * throws NullPointerException later, when one of those runs.
     */
    public GuideAiringDetailsOptionsViewData(boolean mOptionsEnabled, Optional<ScheduleOffsets> mOffsets) {
        this.mOptionsEnabled = mOptionsEnabled;
        this.mOffsets = mOffsets;
    }

    public boolean getOptionsEnabled() {
        return mOptionsEnabled;
    }

    public Optional<ScheduleOffsets> getOffsets() {
        return mOffsets;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof GuideAiringDetailsOptionsViewData)) {
            return false;
        }

        GuideAiringDetailsOptionsViewData that = (GuideAiringDetailsOptionsViewData) obj;

        if (!this.mOffsets.equals(that.mOffsets)) {
            return false;
        }

        if (this.mOptionsEnabled != that.mOptionsEnabled) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The flag is mapped to 1 or 0 before it is combined with the offsets' hash.
        return HashUtil.combine(
                mOptionsEnabled ? 1 : 0,
                mOffsets.hashCode()
        );
    }

    @Override
    public String toString() {
        return "GuideAiringDetailsOptionsViewData(" +

                "mOptionsEnabled=" + mOptionsEnabled + ", " +
                "mOffsets=" + mOffsets +

                ")";
    }

}
