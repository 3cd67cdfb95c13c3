package com.raltania.tablo.model.objects.paths;

import com.raltania.common.utils.StringUtil;

import java.util.NoSuchElementException;

/**
 * These are used to determine the kind of tablo object that a given path is representing, based on
 * the {@literal getPrefix()} of each type (represented by an enum value).
 */
public enum ObjectKind {

    // Guide objects
    GUIDE_GENRE("/guide/genres/"),
    /**
     * Order matters: fromPath returns the first prefix that matches, so longer, more specific
     * prefixes must come before the shorter ones they start with.
     */
    GUIDE_CHANNEL("/guide/channels/"),
    /**
     * Must stay above GUIDE_SERIES, since "/guide/series/seasons/12" also starts with
     * "/guide/series/".
     */
    GUIDE_SEASON("/guide/series/seasons/"),
    GUIDE_EPISODE("/guide/series/episodes/"),
    GUIDE_SERIES("/guide/series/"),
    /**
     * Must stay above GUIDE_MOVIE for the same first-match reason.
     */
    GUIDE_MOVIE_AIRING("/guide/movies/airings/"),
    GUIDE_MOVIE("/guide/movies/"),
    GUIDE_SPORT_EVENT("/guide/sports/events/"),
    GUIDE_SPORT("/guide/sports/"),
    GUIDE_MANUAL_PROGRAM_AIRING("/guide/programs/airings/"),
    GUIDE_MANUAL_PROGRAM("/guide/programs/"),

    // Recorded objects
    RECORDED_GENRE("/recordings/genres/"),
    RECORDED_CHANNEL("/recordings/channels/"),
    RECORDED_SEASON("/recordings/series/seasons/"),
    RECORDED_EPISODE("/recordings/series/episodes/"),
    RECORDED_SERIES("/recordings/series/"),
    RECORDED_MOVIE_AIRING("/recordings/movies/airings/"),
    RECORDED_MOVIE("/recordings/movies/"),
    RECORDED_SPORT_EVENT("/recordings/sports/events/"),
    RECORDED_SPORT("/recordings/sports/"),
    RECORDED_MANUAL_PROGRAM_AIRING("/recordings/programs/airings/"),
    RECORDED_MANUAL_PROGRAM("/recordings/programs/"),

    // Miscellaneous objects
    SETTINGS_RECORDING_QUALITY("/settings/recording_qualities/"),
    /**
     * Must stay above CHANNEL_SCAN, whose prefix "/channels/scans/" is also a prefix of this one.
     */
    DISCOVERED_CHANNEL("/channels/scans/discovered/"),
    CHANNEL_SCAN("/channels/scans/"),
    PHYSICAL_CHANNEL("/channels/physical/"),
    TUNER_DEVICE("/tuner_devices/");


    /**
     * The path that this object kind maps to, such as {@literal "/guide/series/episodes/"}.
     */
    private String mPathPrefix;


    /**
     * Every prefix ends in a slash so that ObjectPath can append the numeric ID directly.
     */
    ObjectKind(String pathPrefix) {
        mPathPrefix = pathPrefix;
    }


    public String getPrefix() {
        return mPathPrefix;
    }


    // Identification

    public boolean isGenre() {
        return (this == GUIDE_GENRE || this == RECORDED_GENRE);
    }

    public boolean isChannel() {
        return (this == GUIDE_CHANNEL || this == RECORDED_CHANNEL);
    }

    /**
     * Shows are the containers (series, movie, sport, program); their airings are matched by
     * isRecordedAiring.
     */
    public boolean isRecordedShow() {
        return switch (this) {
            case RECORDED_SERIES, RECORDED_MOVIE, RECORDED_SPORT, RECORDED_MANUAL_PROGRAM -> true;
            default -> false;
        };
    }

    public boolean isGuideShow() {
        return switch (this) {
            case GUIDE_SERIES, GUIDE_MOVIE, GUIDE_SPORT, GUIDE_MANUAL_PROGRAM -> true;
            default -> false;
        };
    }

    public boolean isRecordedAiring() {
        return switch (this) {
            case RECORDED_EPISODE, RECORDED_MOVIE_AIRING, RECORDED_SPORT_EVENT, RECORDED_MANUAL_PROGRAM_AIRING -> true;
            default -> false;
        };
    }

    public boolean isGuideAiring() {
        return switch (this) {
            case GUIDE_EPISODE, GUIDE_MOVIE_AIRING, GUIDE_SPORT_EVENT, GUIDE_MANUAL_PROGRAM_AIRING -> true;
            default -> false;
        };
    }

    public boolean isManualProgramShow() {
        return (this == GUIDE_MANUAL_PROGRAM || this == RECORDED_MANUAL_PROGRAM);
    }

    public boolean isManualProgramAiring() {
        return (this == GUIDE_MANUAL_PROGRAM_AIRING || this == RECORDED_MANUAL_PROGRAM_AIRING);
    }

    public boolean isShow() {
        return (isGuideShow() || isRecordedShow());
    }

    public boolean isAiring() {
        return (isGuideAiring() || isRecordedAiring());
    }

    public boolean isRecordingQuality() {
        return (this == SETTINGS_RECORDING_QUALITY);
    }

    public boolean isChannelScan() {
        return (this == CHANNEL_SCAN);
    }

    public boolean isTunerDevice() {
        return (this == TUNER_DEVICE);
    }


    /**
     * Determines the type of tablo object based on the given path
     * @param path Must be a valid object path, such as {@literal "/foo/bar/baz/12345"}
     * @return The kind of object that the path represents, such as {@link #RECORDED_EPISODE}.
     * Null if the path is not an object path, such as {@literal "/channels/scan/foo"}.
     */
    public static ObjectKind fromPath(String path) {
        // Paths failing the object path check give null rather than an exception.
        if (!StringUtil.isObjectPath(path)) {
            return null;
        }

        // Enum values are scanned in declaration order and the first prefix match wins.
        for (ObjectKind kind : ObjectKind.values()) {
            if (path.startsWith(kind.getPrefix())) {
                return kind;
            }
        }

        // Reached when the path passes the object path check but starts with no known prefix.
        throw new NoSuchElementException("Unable to find ObjectKind for path: " + path);
    }
}
