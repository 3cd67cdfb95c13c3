package com.raltania.tablo.viewmodel.leanback.guide;

import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.util.EnumSet;

/**
 * The possible ways to schedule a show.
 */
public enum ShowScheduleOptions {

    /// All airings of a show can be scheduled.
    ALL,

    /// Only new airings of a show can be scheduled.
    NEW,

    /// The show does not support scheduling.
    NONE;

    /**
     * Used to determine the possible schedule options for a particular object path.
     *
     * @param objectPath Describes the object type to determine schedule options for.
     * @return The allowed schedule options for the object path.
     */
    public static EnumSet<ShowScheduleOptions> optionsForPath(ObjectPath objectPath) {
        // Series and sports allow both all and new airings, and manual programs allow all. Movies
        // and any other kind get only NONE.
        switch (objectPath.getKind()) {
            case GUIDE_MANUAL_PROGRAM:
                return EnumSet.of(ALL);
            case GUIDE_MOVIE:
                return EnumSet.of(NONE);
            case GUIDE_SERIES:
                return EnumSet.of(ALL, NEW);
            case GUIDE_SPORT:
                return EnumSet.of(ALL, NEW);
            default:
                return EnumSet.of(NONE);
        }
    }
}
