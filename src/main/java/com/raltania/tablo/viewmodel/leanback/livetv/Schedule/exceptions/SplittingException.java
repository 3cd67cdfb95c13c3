/*
 * Defines an unchecked exception base with two final nested subtypes, so callers can catch the
 * base or one specific case without declaring either. Each class only forwards the four usual
 * RuntimeException constructor forms to its superclass.
 */
package com.raltania.tablo.viewmodel.leanback.livetv.Schedule.exceptions;

public abstract class SplittingException extends RuntimeException {
    public SplittingException() {
        super();
    }

    public SplittingException(String message) {
        super(message);
    }

    public SplittingException(String message, Throwable cause) {
        super(message, cause);
    }

    public SplittingException(Throwable cause) {
        super(cause);
    }

    /**
     * Adds no state or behavior of its own. It differs from its sibling only by type, which is
     * what catch clauses tell apart.
     */
    public final static class DateOutOfRangeException extends SplittingException {
        public DateOutOfRangeException() {
            super();
        }

        public DateOutOfRangeException(String message) {
            super(message);
        }

        public DateOutOfRangeException(String message, Throwable cause) {
            super(message, cause);
        }

        public DateOutOfRangeException(Throwable cause) {
            super(cause);
        }
    }

    public final static class NotSplittableException extends SplittingException {
        public NotSplittableException() {
            super();
        }

        public NotSplittableException(String message) {
            super(message);
        }

        public NotSplittableException(String message, Throwable cause) {
            super(message, cause);
        }

        public NotSplittableException(Throwable cause) {
            super(cause);
        }
    }
}
