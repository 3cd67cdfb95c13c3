/*
 * Properties holds six values fixed at construction and returns them through getters, with
 * isAiringNow asking the broadcast status instead of keeping a flag of its own. equals compares
 * all six fields and hashCode combines the same six through Guava's Objects.hashCode, so instances
 * that are equal also hash alike. toString prints only the airing and the schedule state.
 */
package com.raltania.tablo.viewmodel.leanback.guide.airingdetails;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.model.objects.types.GuideAiringType;
import com.raltania.tablo.viewmodel.localization.Localizable;

/**
 * What the guide airing details screen shows of one airing. Immutable.
 */
public final class Properties {

    /**
     * Compared with == in equals, which is exact for enum constants.
     */
    public enum ScheduleState {
        UNSCHEDULED,
        SCHEDULED,
        CONFLICT
    }

    private final GuideAiringType mAiring;
    private final Localizable mScheduleSummary;
    private final Optional<String> mPlot;
    private final AiringBroadcastStatus mAiringBroadcastStatus;
    private final ScheduleState mScheduleState;
    private final Optional<ScheduleOffsets> mScheduleOffsets;

    public Properties(GuideAiringType airing,
                      Localizable scheduleSummary,
                      Optional<String> plot,
                      AiringBroadcastStatus airingBroadcastStatus,
                      ScheduleState scheduleState,
                      Optional<ScheduleOffsets> scheduleOffsets) {
        mAiring = airing;
        mScheduleSummary = scheduleSummary;
        mPlot = plot;
        mAiringBroadcastStatus = airingBroadcastStatus;
        mScheduleState = scheduleState;
        mScheduleOffsets = scheduleOffsets;
    }

    public GuideAiringType getAiring() {
        return mAiring;
    }

    public Localizable getScheduleSummary() {
        return mScheduleSummary;
    }

    public Optional<String> getPlot() {
        return mPlot;
    }

    public AiringBroadcastStatus getAiringBroadcastStatus() {
        return mAiringBroadcastStatus;
    }

    public ScheduleState getScheduleState() {
        return mScheduleState;
    }

    public Optional<ScheduleOffsets> getScheduleOffsets() {
        return mScheduleOffsets;
    }

    /**
     * Delegates on every call, so the answer follows the status object given to the constructor.
     */
    public boolean isAiringNow() {
        return mAiringBroadcastStatus.isAiringNow();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so this getClass check admits exactly the Properties instances.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Properties that = (Properties) o;

        // Each field of this instance has equals called on it, so all reference fields must be
        // non-null here or this throws; Optional fields count as equal when both are absent or
        // both hold equal values.
        return mAiring.equals(that.mAiring)
            && mScheduleSummary.equals(that.mScheduleSummary)
            && mPlot.equals(that.mPlot)
            && mAiringBroadcastStatus.equals(that.mAiringBroadcastStatus)
            && mScheduleState == that.mScheduleState
            && mScheduleOffsets.equals(that.mScheduleOffsets);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mAiring, mScheduleSummary, mPlot, mAiringBroadcastStatus, mScheduleState, mScheduleOffsets);
    }

    @Override
    public String toString() {
        // Two instances that differ only in summary, plot, status or offsets print the same text.
        return "Properties{"
            + "mAiring=" + mAiring
            + ", mScheduleState=" + mScheduleState
            + '}';
    }
}
