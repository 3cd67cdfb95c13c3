/*
 * A two-way setup flag: isSupported is true only for SetupSupported, and the private constructor
 * keeps instances to those made here.
 */
package com.raltania.tablo.model.variants;

public class SetupBehaviour {

    private SetupBehaviour() {

    }

    public static final class NotSupported extends SetupBehaviour {

        public NotSupported() {

            super();
        }

    }

    public static final class SetupSupported extends SetupBehaviour {

        public SetupSupported() {

            super();
        }
    }



    public boolean isSupported() {

        return (this instanceof SetupSupported);
    }
}
