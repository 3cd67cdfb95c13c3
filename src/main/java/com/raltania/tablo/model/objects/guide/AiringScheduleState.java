package com.raltania.tablo.model.objects.guide;

public enum AiringScheduleState {
  NONE,
  SCHEDULED,
  CONFLICT;

  public boolean isNotScheduled() {
    return this == NONE;
  }

  public boolean isScheduled() {
    return this == SCHEDULED;
  }

  public boolean isInConflict() {
    return this == CONFLICT;
  }

  /**
   * @return whether a recording of the airing has been requested, whether or not it is in conflict
   */
  public boolean isRequested() {
    return this == SCHEDULED || this == CONFLICT;
  }

  /**
   * UNSCHEDULED and SKIPPED both collapse into NONE, so the UI sees only three states.
   */
  public static AiringScheduleState fromAiringSchedule(GuideAiringScheduleInfo schedule) {
    switch (schedule.getState()) {
      case NONE:
      case UNSCHEDULED:
      case SKIPPED:
        return NONE;
      case SCHEDULED:
        return SCHEDULED;
      case CONFLICT:
        return CONFLICT;
    }
    // Reached only when getState() returns a value with no case above, for instance one added to
    // its enum later.
    throw new IllegalArgumentException("Unknown schedule state: " + schedule);
  }
}
