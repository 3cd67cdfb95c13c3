/*
 * A closed choice of playback engine between the two nested subclasses. The private constructor
 * stops any other subclass, and the predicates test the runtime type.
 */
package com.raltania.tablo.model.variants;

public abstract class PlayerBehaviour {

    private PlayerBehaviour() {

    }

    public static final class ExoPlayer extends PlayerBehaviour {

        public ExoPlayer() {

            super();
        }

        @Override
        public String toString() {

            return "ExoPlayer";
        }
    }

    public static final class AlticastPlayer extends PlayerBehaviour {

        public AlticastPlayer() {

            super();
        }

        @Override
        public String toString() {

            // Prints Alticast, not the class name AlticastPlayer.
            return "Alticast";
        }
    }

    public boolean isExoPlayer() {

        return (this instanceof PlayerBehaviour.ExoPlayer);
    }

    public boolean isAlticastPlayer() {

        return (this instanceof PlayerBehaviour.AlticastPlayer);
    }

    /**
     * Unchecked; a mismatched target type fails at the caller's assignment with
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T extends PlayerBehaviour> T cast() {

        return (T)this;
    }
}
