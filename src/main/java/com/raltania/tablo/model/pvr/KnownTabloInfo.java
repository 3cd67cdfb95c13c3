package com.raltania.tablo.model.pvr;

/**
 * An implementation for {@link TabloInfo} that's just backed by a serverID and a name.
 */
public class KnownTabloInfo implements TabloInfo {

    private final String mServerID;
    private final String mName;

    public KnownTabloInfo(String serverID, String name) {
        mServerID = serverID;
        mName = name;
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
     * Returns a new instance with the same server ID; this object is left unchanged.
     */
    public KnownTabloInfo updateName(String name) {
        return new KnownTabloInfo(mServerID, name);
    }

    @Override
    public String toString() {
        return "KnownTabloInfo(" + mName + ", " + mServerID + ")";
    }
}
