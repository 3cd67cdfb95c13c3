/*
 * A closed choice between read-write and read-only scheduling. Only the two nested subclasses can
 * exist because the constructor is private, and each predicate tests the runtime type.
 */
package com.raltania.tablo.model.variants;

public abstract class SchedulingBehaviour {

    private SchedulingBehaviour() {

    }

    public static final class ReadWrite extends SchedulingBehaviour {

        public ReadWrite() {

            super();
        }

        @Override
        public String toString() {

            return "ReadWrite";
        }
    }

    public static final class ReadOnly extends SchedulingBehaviour {

        public ReadOnly() {

            super();
        }

        @Override
        public String toString() {

            return "ReadOnly";
        }
    }

    public boolean isReadWrite() {

        return (this instanceof SchedulingBehaviour.ReadWrite);
    }

    public boolean isReadOnly() {

        return (this instanceof SchedulingBehaviour.ReadOnly);
    }

    /**
     * Unchecked cast; a wrong target type throws ClassCastException at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    public <T extends SchedulingBehaviour> T cast() {

        return (T)this;
    }
}
