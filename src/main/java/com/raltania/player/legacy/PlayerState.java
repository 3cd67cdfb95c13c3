/*
 * A closed set of player states: the private constructor means only the nested classes can extend
 * it. Callers test a state with isState and narrow it with cast, and Error is the only state that
 * carries data.
 */
package com.raltania.player.legacy;

public abstract class PlayerState {

    private PlayerState() {
    }

    public <T extends PlayerState> boolean isState(Class<T> stateClass) {
        // Uses a runtime instance check, so it is true only when this state is of the given class.
        return stateClass.isInstance(this);
    }

    public <T extends PlayerState> T cast() {
        // Unchecked cast with T inferred at the call site; a mismatched target type fails with
        // ClassCastException where the result is assigned.
        return (T) (this);
    }

    public static final class Idle extends PlayerState {
    }

    public static final class Preparing extends PlayerState {
    }

    public static final class Prepared extends PlayerState {
    }

    public static final class Buffering extends PlayerState {
    }

    public static final class Started extends PlayerState {
    }

    public static final class Paused extends PlayerState {
    }

    public static final class Stopped extends PlayerState {
    }

    public static final class PlaybackComplete extends PlayerState {
    }

    public static final class End extends PlayerState {
    }

    public static final class Error extends PlayerState {
        private final Exception mError;

        public Error(Exception error) {
            mError = error;
        }

        public Exception getError() {
            return mError;
        }
    }
}
