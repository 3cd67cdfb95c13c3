package com.raltania.tablo.viewmodel.leanback.guide;

import com.raltania.tablo.model.objects.guide.GuideManualProgram;
import com.raltania.tablo.model.objects.guide.GuideSeries;
import com.raltania.tablo.model.objects.guide.GuideSport;

/**
 * The set of options a user can schedule for a show.
 */
public enum ShowScheduleState {

    /// Indicates that all airings are being recorded.
    ALL,

    /// Indicates that only new airings are being recorded.
    NEW,

    /// Indicates that nothing is being recorded.
    NONE;

    /**
     * Convenience method to determine if all is the selected scheduling option.
     *
     * @return true if -this is equal to [.ALL]. false otherwise.
     */
    public boolean isAll() {
        return this == ALL;
    }

    /**
     * Convenience method to determine if new is the selected scheduling option.
     *
     * @return true if -this is equal to [.NEW]. false otherwise.
     */
    public boolean isNew() {
        return this == NEW;
    }

    /**
     * Convenience method to determine if none is the selected scheduling option.
     *
     * @return true if -this is equal to [.NONE]. false otherwise.
     */
    public boolean isNone() {
        return this == NONE;
    }

    /**
     * Converts a [ShowScheduleState] into an equivalent [GuideSeries.ScheduleRule].
     *
     * @return An equivalent value in [GuideSeries.ScheduleRule] to this.
     */
    public GuideSeries.ScheduleRule getSeriesSchedule() {
        // This switch covers every constant. The throw is only reached if a new constant is added
        // without a matching case.
        switch (this) {
            case ALL: return GuideSeries.ScheduleRule.ALL;
            case NEW: return GuideSeries.ScheduleRule.NEW;
            case NONE: return GuideSeries.ScheduleRule.NONE;
        }

        throw new IllegalStateException("Unknown ShowScheduleState: " + this);
    }

    /**
     * Converts a [ShowScheduleState] into an equivalent [GuideSport.ScheduleRule].
     *
     * @return An equivalent value in [GuideSport.ScheduleRule] to this.
     */
    public GuideSport.ScheduleRule getSportSchedule() {
        switch (this) {
            case ALL: return GuideSport.ScheduleRule.ALL;
            case NEW: return GuideSport.ScheduleRule.NEW;
            case NONE: return GuideSport.ScheduleRule.NONE;
        }

        throw new IllegalStateException("Unknown ShowScheduleState: " + this);
    }

    /**
     * Convenience method to convert a [GuideSeries.ScheduleRule] into a [ShowScheduleState].
     *
     * @param rule The value being converted.
     * @return An equivalent [ShowScheduleState] value to rule.
     */
    public static ShowScheduleState createFromSeriesSchedule(GuideSeries.ScheduleRule rule) {
        // A rule value outside these cases throws rather than mapping silently.
        switch (rule) {
            case NONE: return NONE;
            case ALL: return ALL;
            case NEW: return NEW;
            default: throw new IllegalStateException("Unknown GuideSeries.ScheduleRule: " + rule);
        }
    }

    /**
     * Convenience method to convert a [GuideSport.ScheduleRule] into a [ShowScheduleState].
     *
     * @param rule The value being converted.
     * @return An equivalent [ShowScheduleState] value to rule.
     */
    public static ShowScheduleState createFromSportSchedule(GuideSport.ScheduleRule rule) {
        switch (rule) {
            case NONE: return NONE;
            case ALL: return ALL;
            case NEW: return NEW;
            default: throw new IllegalStateException("Unknown GuideSport.ScheduleRule: " + rule);
        }
    }

    /**
     * Convenience method to convert a [GuideManualProgram.ScheduleRule] into a [ShowScheduleState].
     *
     * @param rule The value being converted.
     * @return An equivalent [ShowScheduleState] value to rule.
     */
    public static ShowScheduleState createFromProgramSchedule(GuideManualProgram.ScheduleRule rule) {
        // Manual programs have no NEW mapping here. Any rule other than NONE or ALL throws
        // IllegalStateException.
        switch (rule) {
            case NONE: return NONE;
            case ALL: return ALL;
            default: throw new IllegalStateException("Unknown GuideManualProgram.ScheduleRule: " + rule);
        }
    }
}
