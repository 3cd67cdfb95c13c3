package com.raltania.tablo.model.preferences.exceptions;

/**
 * Base class for the exceptions which can be thrown from the
 * {@code PreferencesStore}.
 */
public abstract class PreferencesStoreException extends RuntimeException {

    public PreferencesStoreException() {

    }

    public PreferencesStoreException(String message) {
        super(message);
    }

    /**
     * Thrown when the requested data doesn't exist.
     */
    public static final class NotFound extends PreferencesStoreException {

        public NotFound(String message) {
            super(message);
        }

        public NotFound() {
        }

        @Override
        public String toString() {
            return "PreferencesStoreException.NotFound(" + this.getMessage() + ")";
        }

    }

    /**
     * Thrown when the requested data isn't the same data type that was stored.
     */
    public static final class WrongType extends PreferencesStoreException {

        public WrongType(String message) {
            super(message);
        }

        public WrongType() {

        }
    }

}
