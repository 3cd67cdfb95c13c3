/*
 * A closed choice between a remote server with a list of supported products and a local server at
 * a given host address. The private constructor limits subclasses to these two, and callers use
 * the predicates and cast to reach the data.
 */
package com.raltania.tablo.model.variants;

import com.raltania.tablo.model.objects.server.ServerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ServerBehaviour {

    private ServerBehaviour() {

    }

    public static final class RemoteServer extends ServerBehaviour {
        private final List<ServerInfo.Product> mSupportedProducts;

        /**
         * Defaults to a mutable ArrayList holding only TABLO.
         */
        public RemoteServer() {
            super();

            mSupportedProducts = new ArrayList<>();
            mSupportedProducts.add(ServerInfo.Product.TABLO);
        }

        /**
         * Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove on
         * getSupportedProducts then throws UnsupportedOperationException.
         */
        public RemoteServer(final ServerInfo.Product... supportedProducts) {
            this(Arrays.asList(supportedProducts));
        }

        /**
         * Stores the list as given, so later changes to it show through getSupportedProducts.
         */
        public RemoteServer(final List<ServerInfo.Product> supportedProducts) {
            super();

            mSupportedProducts = supportedProducts;
        }

        public List<ServerInfo.Product> getSupportedProducts() {

            return mSupportedProducts;
        }

        @Override
        public String toString() {
            return "RemoteServer";
        }
    }

    public static final class LocalServer extends ServerBehaviour {
        private final String mHostAddress;

        public LocalServer(final String hostAddress) {
            super();

            mHostAddress = hostAddress;
        }

        public String getHostAddress() {

            return mHostAddress;
        }

        @Override
        public String toString() {

            return "LocalServer";
        }
    }

    public boolean isRemoteServer() {

        return (this instanceof ServerBehaviour.RemoteServer);
    }

    public boolean isLocalServer() {

        return (this instanceof ServerBehaviour.LocalServer);
    }

    /**
     * Unchecked; a mismatch surfaces as ClassCastException at the assignment.
     */
    @SuppressWarnings("unchecked")
    public <T extends ServerBehaviour> T cast() {

        return (T)this;
    }
}
