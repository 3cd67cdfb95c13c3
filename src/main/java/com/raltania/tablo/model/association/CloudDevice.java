/*
 * Immutable copy of a successful CloudInfo response: server ID, host address, server name and
 * three ports. Only a CloudInfo.Success can become one, since the only public constructor takes
 * that type.
 */
package com.raltania.tablo.model.association;

public final class CloudDevice {
    private final String mServerID;
    private final String mHostAddress;
    private final String mServerName;
    private final int mApiPort;
    private final int mMediaPort;
    private final int mOpenApiPort;

    /**
     * The argument order here (host address before server name, media port before open API port)
     * must match the private constructor's parameters; the ports share one type, so a swap would
     * still compile.
     */
    public CloudDevice(final CloudInfo.Success cloudInfo) {
        this(cloudInfo.getServerID(),
                cloudInfo.getHostAddress(),
                cloudInfo.getServerName(),
                cloudInfo.getApiPort(),
                cloudInfo.getMediaPort(),
                cloudInfo.getOpenApiPort());
    }

    private CloudDevice(final String serverID,
                        final String hostAddress,
                        final String serverName,
                        final int apiPort,
                        final int mediaPort,
                        final int openApiPort) {
        mServerID = serverID;
        mHostAddress = hostAddress;
        mServerName = serverName;
        mApiPort = apiPort;
        mMediaPort = mediaPort;
        mOpenApiPort = openApiPort;
    }

    public String getServerID() {
        return mServerID;
    }

    public String getHostAddress() {
        return mHostAddress;
    }

    public String getServerName() {
        return mServerName;
    }

    public int getApiPort() {
        return mApiPort;
    }

    public int getMediaPort() {
        return mMediaPort;
    }

    public int getOpenApiPort() {
        return mOpenApiPort;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Comparing with getClass means only exact CloudDevice instances can be equal; the string
        // fields must be non-null or the equals calls below throw.
        if (o == null || getClass() != o.getClass()) return false;

        final CloudDevice that = (CloudDevice) o;

        if (mApiPort != that.mApiPort) return false;
        if (mMediaPort != that.mMediaPort) return false;
        if (mOpenApiPort != that.mOpenApiPort) return false;
        if (!mServerID.equals(that.mServerID)) return false;
        if (!mHostAddress.equals(that.mHostAddress)) return false;
        return mServerName.equals(that.mServerName);

    }

    @Override
    public int hashCode() {
        // A 31-multiplier hash over every field that equals compares. For example, if all three
        // string hashes were 0 and the ports were 1, 2 and 3, result runs 0, 0, 0, 1, 33, 1026.
        int result = mServerID.hashCode();
        result = 31 * result + mHostAddress.hashCode();
        result = 31 * result + mServerName.hashCode();
        result = 31 * result + mApiPort;
        result = 31 * result + mMediaPort;
        result = 31 * result + mOpenApiPort;
        return result;
    }

    @Override
    public String toString() {
        return "CloudDevice(" + mServerID + ", " + mHostAddress + ", '" + mServerName + "', apiPort: " + mApiPort + ", openApiPort: " + mOpenApiPort + ", mediaPort: " + mMediaPort + ")";
    }
}
