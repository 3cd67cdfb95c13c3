/*
 * A closed choice between a full menu and a live-TV-only menu. The private constructor limits
 * subclasses to the two nested here, and callers test with isFull or isLiveTV before using cast.
 */
package com.raltania.tablo.model.variants;

public abstract class MenuBehaviour {

    private MenuBehaviour() {

    }

    public static final class Full extends MenuBehaviour {

        public Full() {

            super();
        }

        @Override
        public String toString() {

            return "Full";
        }
    }

    public static final class LiveTV extends MenuBehaviour {

        public LiveTV() {

            super();
        }

        @Override
        public String toString() {

            return "LiveTV";
        }
    }

    public boolean isFull() {

        return (this instanceof MenuBehaviour.Full);
    }

    public boolean isLiveTV() {

        return (this instanceof MenuBehaviour.LiveTV);
    }

    /**
     * Unchecked cast; a wrong target type fails with ClassCastException where the result is
     * assigned.
     */
    @SuppressWarnings("unchecked")
    public <T extends MenuBehaviour> T cast() {

        return (T)this;
    }
}
