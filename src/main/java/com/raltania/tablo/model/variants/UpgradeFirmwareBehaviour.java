/*
 * A closed two-way choice of whether firmware can be upgraded. The private constructor keeps
 * subclasses to Upgradable and NotUpgradable, and each predicate tests the runtime type.
 */
package com.raltania.tablo.model.variants;

public abstract class UpgradeFirmwareBehaviour {

    private UpgradeFirmwareBehaviour() {

    }

    public static final class Upgradable extends UpgradeFirmwareBehaviour {

        public Upgradable() {

            super();
        }

        @Override
        public String toString() {

            return "Upgradable";
        }
    }

    public static final class NotUpgradable extends UpgradeFirmwareBehaviour {

        public NotUpgradable() {

            super();
        }

        @Override
        public String toString() {

            return "NotUpgradable";
        }
    }

    public boolean isUpgradable() {

        return (this instanceof UpgradeFirmwareBehaviour.Upgradable);
    }

    public boolean isNotUpgradable() {

        return (this instanceof UpgradeFirmwareBehaviour.NotUpgradable);
    }

    /**
     * Unchecked; assigning the result to the wrong subclass throws ClassCastException at the
     * caller.
     */
    @SuppressWarnings("unchecked")
    public <T extends UpgradeFirmwareBehaviour> T cast() {

        return (T)this;
    }
}
