/*
 * A closed set of activation choices, each a nested subclass, some carrying the identifiers that
 * choice needs. The private constructor means only classes nested in this file can extend it.
 * Callers test the kind with the is-predicates, then call cast to reach the subclass getters. Only
 * PreviousTablo permits disconnecting.
 */
package com.raltania.tablo.model.variants;

import java.util.Locale;

public abstract class ActivationBehaviour {

    private ActivationBehaviour() {

    }

    public static final class PreviousTablo extends ActivationBehaviour {
        public PreviousTablo() {

            super();
        }

        @Override
        public String toString() {
            return "PreviousTablo";
        }
    }

    /**
     * Carries no data and, unlike PreviousTablo, Static, StaticLookup and LocalServer here, keeps
     * Object's toString.
     */
    public static final class LinkedCloudServer extends ActivationBehaviour {
        public LinkedCloudServer() {

            super();
        }
    }

    public static final class Static extends ActivationBehaviour {
        private final String mServerID;
        private final String mName;

        public Static(final String serverID, final String deviceName) {
            super();

            mServerID = serverID;
            mName = deviceName;
        }

        public String getServerID() {
            return mServerID;
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {

            // Formats with the default locale. For server ID abc and name Den it yields
            // Static(SID: 'abc', Name: 'Den').
            return "Static(" +
                    String.format(Locale.getDefault(),
                            "SID: '%s', Name: '%s'",
                            mServerID,
                            mName
                    ) +
                ")";
        }
    }

    public static final class StaticLookup extends ActivationBehaviour {
        private final String mTargetServerID;

        public StaticLookup(final String targetServerID) {
            super();

            mTargetServerID = targetServerID;
        }

        public String getTargetServerID() {
            return mTargetServerID;
        }

        @Override
        public String toString() {

            return "StaticLookup(" + mTargetServerID + ")";
        }
    }

    public static final class LocalServer extends ActivationBehaviour {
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

            return "LocalServer(" + mHostAddress + ")";
        }
    }

    public boolean isPreviousTablo() {

        return (this instanceof ActivationBehaviour.PreviousTablo);
    }

    public boolean isStatic() {

        return (this instanceof ActivationBehaviour.Static);
    }

    public boolean isLocalServer() {

        return (this instanceof ActivationBehaviour.LocalServer);
    }

    public boolean isStaticLookup() {

        return (this instanceof ActivationBehaviour.StaticLookup);
    }

    /**
     * True only for PreviousTablo; every other subclass, including LinkedCloudServer, returns
     * false.
     */
    public boolean isDisconnectAllowed() {

        return isPreviousTablo();
    }

    /**
     * Unchecked. Because of erasure, the cast is checked only where the result is assigned, so
     * calling it on a LocalServer and assigning to Static throws ClassCastException at the caller.
     * Test with the matching is-predicate first.
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivationBehaviour> T cast() {

        return (T)this;
    }
}
