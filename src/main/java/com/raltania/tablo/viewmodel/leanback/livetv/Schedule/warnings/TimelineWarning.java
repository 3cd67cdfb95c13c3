package com.raltania.tablo.viewmodel.leanback.livetv.Schedule.warnings;

/**
 * A warning about an unexpected or undesirable aspect of the guide timeline.
 */
public interface TimelineWarning {

    /**
     * Return a simple description of the warning
     * @return simple description
     */
    String getDescription();
}
