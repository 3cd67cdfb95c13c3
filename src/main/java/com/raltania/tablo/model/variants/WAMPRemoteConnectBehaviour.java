/*
 * Encodes WAMP remote-connect support by subclass: the private constructor allows only the two
 * nested subclasses, and isSupported is true only for a WAMPRemoteConnectSupported instance.
 */
package com.raltania.tablo.model.variants;

public class WAMPRemoteConnectBehaviour {

    private WAMPRemoteConnectBehaviour() {

    }

    public static final class NotSupported extends WAMPRemoteConnectBehaviour {

        public NotSupported() {

            super();
        }

    }

    public static final class WAMPRemoteConnectSupported extends WAMPRemoteConnectBehaviour {

        public WAMPRemoteConnectSupported() {

            super();
        }
    }

    public boolean isSupported() {

        return (this instanceof WAMPRemoteConnectSupported);
    }
}
