/*
 * Unchecked exception family for the up-next feature, with two final subtypes that callers can
 * tell apart by type. FailedToLoadException covers a load failure and NoUpNextAiringException
 * covers having no upcoming airing. Each subtype passes its message and cause to RuntimeException
 * through the matching base constructor.
 */
package com.raltania.tablo.viewmodel.recordings;

public abstract class UpNextException extends RuntimeException {
    /**
     * Private no-arg constructor that only the nested subtypes can reach; their empty constructors
     * call it implicitly, which leaves message and cause null.
     */
    private UpNextException() {
    }

    public UpNextException(String message) {
        super(message);
    }

    public UpNextException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpNextException(Throwable cause) {
        super(cause);
    }

    public static final class FailedToLoadException extends UpNextException {
        public FailedToLoadException() {
        }

        public FailedToLoadException(String message) {
            super(message);
        }

        public FailedToLoadException(String message, Throwable cause) {
            super(message, cause);
        }

        public FailedToLoadException(Throwable cause) {
            super(cause);
        }
    }

    public static final class NoUpNextAiringException extends UpNextException {
        public NoUpNextAiringException() {
        }

        public NoUpNextAiringException(String message) {
            super(message);
        }

        public NoUpNextAiringException(String message, Throwable cause) {
            super(message, cause);
        }

        public NoUpNextAiringException(Throwable cause) {
            super(cause);
        }
    }
}
