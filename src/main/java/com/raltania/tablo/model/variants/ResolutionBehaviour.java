/*
 * A closed set of ways to resolve a server, each a nested subclass. Static carries a full fixed
 * address with its two ports, StaticLookup only a target server ID, LocalServer a host address,
 * and BongourAndAssociationServer and LinkedCloudServer no data. The private constructor keeps the
 * subclasses to these five. Callers pick one with the is-predicates before calling cast to read
 * its fields.
 */
package com.raltania.tablo.model.variants;

import java.util.Locale;

public abstract class ResolutionBehaviour {

    private ResolutionBehaviour() {

    }

    public static final class BongourAndAssociationServer extends ResolutionBehaviour {
        public BongourAndAssociationServer() {
            super();
        }

        @Override
        public String toString() {
            return "BongourAndAssociationServer";
        }
    }

    public static final class Static extends ResolutionBehaviour {
        private final String mServerID;
        private final String mName;
        private final String mHost;
        private final int mApiPort;
        private final int mMediaPort;

        public Static(final String serverID, final String deviceName, final String hostName, final int apiPort, final int mediaPort) {
            super();

            mServerID = serverID;
            mName = deviceName;
            mHost = hostName;
            mApiPort = apiPort;
            mMediaPort = mediaPort;
        }

        public String getServerID() {
            return mServerID;
        }

        public String getName() {
            return mName;
        }

        public String getHost() {
            return mHost;
        }

        public int getApiPort() {
            return mApiPort;
        }

        public int getMediaPort() {
            return mMediaPort;
        }

        @Override
        public String toString() {

            // Uses the default locale, so the %d ports print in that locale's digits. With ID s1,
            // name Den, host box, and ports 8885 and 8887 it gives Static(SID: 's1', Name: 'Den',
            // Host: 'box', ApiPort: 8885, MediaPort: 8887).
            return "Static(" +
                    String.format(Locale.getDefault(),
                            "SID: '%s', Name: '%s', Host: '%s', ApiPort: %d, MediaPort: %d",
                            mServerID,
                            mName,
                            mHost,
                            mApiPort,
                            mMediaPort
                    ) +
                ")";
        }
    }

    public static final class StaticLookup extends ResolutionBehaviour {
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

            return "StaticLookup(targetServerID='" + mTargetServerID + "')";
        }
    }

    public static final class LocalServer extends ResolutionBehaviour {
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

            // Leaves out the host address, so two LocalServer values with different hosts print
            // the same.
            return "LocalServer";
        }
    }

    public static final class LinkedCloudServer extends ResolutionBehaviour {
        public LinkedCloudServer() {
            super();
        }
    }

    public boolean isBongourAndAssociationServer() {

        return (this instanceof ResolutionBehaviour.BongourAndAssociationServer);
    }

    public boolean isStatic() {

        return (this instanceof ResolutionBehaviour.Static);
    }

    public boolean isStaticLookup() {

        return (this instanceof ResolutionBehaviour.StaticLookup);
    }

    public boolean isLocalServer() {

        return (this instanceof ResolutionBehaviour.LocalServer);
    }

    /**
     * Returns true for LinkedCloudServer instances; no other subclass matches.
     */
    public boolean isPinCodeLink() {

        return (this instanceof ResolutionBehaviour.LinkedCloudServer);
    }

    /**
     * Unchecked. If the runtime subclass differs from the target type, ClassCastException is
     * raised where the result is assigned, so check the matching predicate first.
     */
    @SuppressWarnings("unchecked")
    public <T extends ResolutionBehaviour> T cast() {

        return (T)this;
    }
}
