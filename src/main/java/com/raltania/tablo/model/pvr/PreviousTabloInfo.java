/*
 * Holds a Tablo's server ID, name and last known host address as an immutable value, with equality
 * over all three fields.
 */
package com.raltania.tablo.model.pvr;

import com.raltania.common.utils.HashUtil;

/**
 * {@link TabloInfo} implementation that retains the last known host name in addition to the
 * serverID and server name.
 */
public final class PreviousTabloInfo implements TabloInfo {

    private final String mServerID;
    private final String mName;
    private final String mHost;

    public PreviousTabloInfo(String serverID, String name, String host) {
        mServerID = serverID;
        mName = name;
        mHost = host;
    }

    @Override
    public String getServerID() {
        return mServerID;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Returns a copy with the new name; the server ID and host carry over, and this instance is
     * unchanged.
     */
    public TabloInfo updateName(String name) {
        return new PreviousTabloInfo(mServerID, name, mHost);
    }

    public String getPreviousHost() {
        return mHost;
    }

    @Override
    public boolean equals(Object obj) {
        // Any other TabloInfo type is never equal, even one with the same server ID. A null field
        // in this instance throws NullPointerException.
        if (!(obj instanceof PreviousTabloInfo)) {
            return false;
        }
        PreviousTabloInfo that = (PreviousTabloInfo) obj;
        return mServerID.equals(that.mServerID) &&
                mName.equals(that.mName) &&
                mHost.equals(that.mHost);
    }

    @Override
    public String toString() {
        return "PreviousTabloInfo(" + mServerID + ", " + mName + ", " + mHost + ")";
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances hash alike.
        return HashUtil.combine(mServerID.hashCode(),
                mName.hashCode(),
                mHost.hashCode());
    }
}
