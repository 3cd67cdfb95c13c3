/*
 * Turns API failures into unchecked playback exceptions. fromAPIException looks only at a
 * ServerException with status 503 whose info reports APIError.PLAYBACK_FAILED, and maps its
 * details string to one of seven stateless subclasses. Every other case becomes a
 * WrappedAPIException around the original, including a payload that throws while being read. Each
 * stateless subclass equals any instance of its own class, so callers can compare failures by
 * kind.
 */
package com.raltania.tablo.model.objects.player;

import com.raltania.tablo.model.exceptions.api.APIError;
import com.raltania.tablo.model.exceptions.api.APIException;
import com.raltania.tablo.model.exceptions.api.ServerException;

public abstract class PlaybackException extends RuntimeException {

    /**
     * Private constructors limit subclasses to the classes nested in this file, so the set of
     * failure kinds is fixed here.
     */
    private PlaybackException() {
    }

    private PlaybackException(final Throwable cause) {
        super(cause);
    }

    /**
     * Example: a ServerException with status 503, error PLAYBACK_FAILED and details
     * "tuner_offline" yields TunerOffline. The same exception with status 500, or with details
     * "foo", yields WrappedAPIException.
     */
    public static PlaybackException fromAPIException(final APIException apiException) {
        if (apiException instanceof ServerException) {
            final ServerException serverException = (ServerException) apiException;
            if (serverException.getStatusCode() == 503) {
                try {
                    if (serverException.getInfo().getAPIError() == APIError.PLAYBACK_FAILED) {
                        // Any exception raised while reading the info or its details is caught
                        // below and yields WrappedAPIException.
                        switch (serverException.getInfo().getDetails().getAsString()) {
                            case "no_video":
                                return new NoVideo();
                            case "no_tuner_available":
                                return new NoTunerAvailable();
                            case "tuner_offline":
                                return new TunerOffline();
                            case "no_signal_lock":
                                return new NoSignalLock();
                            case "full_hard_drive":
                                return new DiskDriveFull();
                            case "disk_unavailable":
                                return new DiskUnavailable();
                            case "disk_error":
                                return new DiskError();
                        }
                    }
                } catch (final Exception e) {
                    // A malformed error payload falls back to wrapping the original APIException.

                    return new WrappedAPIException(apiException);
                }
            }
        }

        // Reached for exceptions that are not ServerException, for other status codes, for other
        // API errors and for details strings that match no case.
        return new WrappedAPIException(apiException);
    }

    /**
     * Unchecked cast to whatever type the caller asks for. A wrong choice does not fail here, but
     * with ClassCastException where the caller uses the result as that type.
     */
    public <T extends PlaybackException> T cast() {
        return (T) this;
    }

    /**
     * The only subclass with state; the same APIException is both its cause and its stored field.
     */
    public static final class WrappedAPIException extends PlaybackException {

        private final APIException mAPIException;

        public WrappedAPIException(final APIException apiException) {
            super(apiException);
            mAPIException = apiException;
        }

        public APIException getAPIException() {
            return mAPIException;
        }

        /**
         * Two wrappers are equal when their wrapped exceptions are equal by APIException.equals.
         */
        @Override
        public boolean equals(final Object that) {
            if (!(that instanceof WrappedAPIException)) {
                return false;
            }

            final WrappedAPIException other = (WrappedAPIException) that;
            return mAPIException.equals(other.mAPIException);
        }
    }

    /**
     * Like the six classes below it, holds no state and is equal to any other instance of the same
     * class.
     */
    public static final class NoVideo extends PlaybackException {

        @Override
        public boolean equals(final Object o) {
            return o instanceof NoVideo;
        }
    }

    public static final class NoTunerAvailable extends PlaybackException {

        @Override
        public boolean equals(final Object o) {
            return o instanceof NoTunerAvailable;
        }
    }

    public static final class TunerOffline extends PlaybackException {

        @Override
        public boolean equals(final Object o) {
            return o instanceof TunerOffline;
        }
    }

    public static final class NoSignalLock extends PlaybackException {

        @Override
        public boolean equals(final Object o) {
            return o instanceof NoSignalLock;
        }
    }

    public static final class DiskDriveFull extends PlaybackException {

        @Override
        public boolean equals(final Object o) {
            return o instanceof DiskDriveFull;
        }
    }

    public static final class DiskUnavailable extends PlaybackException {

        @Override
        public boolean equals(final Object o) {
            return o instanceof DiskUnavailable;
        }
    }

    public static final class DiskError extends PlaybackException {

        @Override
        public boolean equals(final Object o) {
            return o instanceof DiskError;
        }
    }
}
