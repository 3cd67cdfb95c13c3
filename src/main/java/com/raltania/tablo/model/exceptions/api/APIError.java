/*
 * Maps the code string of an error body to a constant. fromCode searches values() in declaration
 * order and returns the first exact match.
 */
package com.raltania.tablo.model.exceptions.api;

/**
 * The error codes of the recorder's error bodies ("code"); UNKNOWN for any other.
 */
public enum APIError {
    PLAYBACK_FAILED("playback_failed"),
    NO_TUNER_AVAILABLE("no_tuner_available"),
    UNAVAILABLE("unavailable"),
    NETWORK_FAILURE("network_failure"),
    REGISTRATION_FAILED("registration_failed"),
    LOCAST_UNREACHABLE("locast_unreachable"),
    LOCAST_FEATURE_DISABLED("locast_feature_disabled"),
    UNKNOWN("");

    private final String mCode;

    APIError(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    public static APIError fromCode(String code) {
        for (APIError error : values()) {
            // The comparison is case-sensitive and a null code matches nothing, so both of these
            // fall through to UNKNOWN.
            if (error.mCode.equals(code)) {
                return error;
            }
        }
        return UNKNOWN;
    }
}
