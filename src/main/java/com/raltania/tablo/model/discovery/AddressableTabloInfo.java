/*
 * Holds a Tablo's server ID, name, base URL, API and media ports and locality flags as an
 * immutable value that can be parcelled. Each source-specific constructor pulls the ID, name and
 * host out of one discovery result and delegates. Apart from the URL constructor and the Parcel
 * constructor, every constructor ends in the seven-argument one, which builds an http base URL
 * from the host and API port. Defaults fill what a source leaves out: API port 8887, media port
 * 80, local true, and not reachable remotely. ReachabilityVerifier later requests server/info
 * relative to the base URL to turn an instance into a ResolvedTabloInfo.
 */
package com.raltania.tablo.model.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import com.raltania.tablo.model.association.ASDevice;
import com.raltania.tablo.model.association.ASNetworkInfo;
import com.raltania.tablo.model.association.CloudDevice;
import com.raltania.tablo.model.discovery.bongour.BongourResponse;
import com.raltania.tablo.model.pvr.TabloInfo;

import java.net.URI;
import java.net.URL;

/**
 * A Tablo address that has been determined, but not verified.
 *
 * <p>AddressableTabloInfo is produced by discoverers and then verified (via {@link
 * ReachabilityVerifier}) to produce {@link ResolvedTabloInfo}.
 */
public final class AddressableTabloInfo implements TabloInfo, Parcelable {

    private static final String TAG = "AddressableTabloInfo";

    /**
     * Port used in the base URL when a source supplies only a host, as with Bongour and ASDevice
     * results.
     */
    private static final int DEFAULT_API_PORT = 8887;
    /**
     * Given to every instance whose constructor takes no media port; only the constructors with a
     * media port parameter and the Parcel constructor set another value.
     */
    private static final int DEFAULT_MEDIA_PORT = 80;
    private static final boolean DEFAULT_IS_LOCAL = true;

    private final String mServerID;
    private final String mName;
    private final boolean mIsLocal;
    private final boolean mIsReachableRemotely;
    /**
     * Built from only scheme, host and port, with no path, so the relative server/info lookup
     * resolves directly under the host.
     */
    private final URL mBaseUrl;
    private final int mApiPort;
    private final int mMediaPort;

    /**
     * Assumes the provided Tablo is local.
     */
    public AddressableTabloInfo(BongourResponse response) {
        this(response.getServerID(), response.getHostName(), response.getIPAddress());
    }

    public AddressableTabloInfo(ASDevice device) {
        this(device.getServerID(), device.getName(), device.getAddress());
    }

    public AddressableTabloInfo(CloudDevice device) {
        // Cloud results keep the device's own API port and are marked not local; remote
        // reachability stays false through the five-argument constructor.
        this(device.getServerID(), device.getServerName(), device.getHostAddress(), device.getApiPort(), false);
    }

    public AddressableTabloInfo(ASNetworkInfo.Device device) {
        this(device.getServerID(), device.getServerName(), device.getLocalUri().getHost(), device.getLocalUri().getPort(), true);
    }

    public AddressableTabloInfo(String serverID, String name, String hostAddress) {
        this(serverID, name, hostAddress, DEFAULT_API_PORT, DEFAULT_IS_LOCAL);
    }

    public AddressableTabloInfo(String serverID, String name, URL baseUrl) {
        // URL.getPort() returns -1 when the URL has no explicit port, so the scheme's default port
        // is used instead, and the URL's own scheme is kept.
        mServerID = serverID;
        mName = name;
        mApiPort = baseUrl.getPort() != -1 ? baseUrl.getPort() : baseUrl.getDefaultPort();
        mBaseUrl = createBaseUrl(baseUrl.getProtocol(), baseUrl.getHost(), mApiPort);
        mMediaPort = DEFAULT_MEDIA_PORT;
        mIsLocal = DEFAULT_IS_LOCAL;
        mIsReachableRemotely = false;
    }

    public AddressableTabloInfo(String serverID, String name, URL baseUrl, int mediaPort, boolean isLocal, boolean isReachableRemotely) {
        // Only the URL's host and port are used; the resulting base URL always uses http, whatever
        // the given URL's scheme.
        this(serverID, name, baseUrl.getHost(), baseUrl.getPort(), mediaPort, isLocal, isReachableRemotely);
    }

    public AddressableTabloInfo(String serverID, String name, String hostAddress, int hostPort, boolean isLocal) {
        this(serverID, name, hostAddress, hostPort, DEFAULT_MEDIA_PORT, isLocal, false);
    }

    public AddressableTabloInfo(String serverID, String name,
            String hostAddress, int hostApiPort, boolean isLocal, boolean isReachableRemotely) {
        this(serverID, name, hostAddress, hostApiPort, DEFAULT_MEDIA_PORT, isLocal, isReachableRemotely);
    }

    public AddressableTabloInfo(String serverID, String name,
            String hostAddress, int hostApiPort, int hostMediaPort, boolean isLocal, boolean isReachableRemotely) {
        mServerID = serverID;
        mName = name;
        // Always builds an http URL whose port equals the stored API port.
        mBaseUrl = createBaseUrl(hostAddress, hostApiPort);
        mApiPort = hostApiPort;
        mMediaPort = hostMediaPort;
        mIsLocal = isLocal;
        mIsReachableRemotely = isReachableRemotely;
    }

    public boolean isReachableRemotely() {
        return mIsReachableRemotely;
    }

    public URL getBaseUrl() {
        return mBaseUrl;
    }

    @Override
    public String getServerID() {
        return mServerID;
    }

    @Override
    public String getName() {
        return mName;
    }

    public boolean isLocal() {
        return mIsLocal;
    }

    public int getApiPort() {
        return mApiPort;
    }

    public int getMediaPort() {
        return mMediaPort;
    }

    private static URL createBaseUrl(String hostAddress, int hostPort) {
        return createBaseUrl("http", hostAddress, hostPort);
    }

    private static URL createBaseUrl(String scheme, String hostAddress, int hostPort) {
        try {
            return URI.create(scheme + "://" + hostAddress + ":" + hostPort).toURL();
        } catch(Exception e) {   // Has to be Exception because URI.create() doesn't report URISyntaxException
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AddressableTabloInfo that = (AddressableTabloInfo) o;

        // All seven fields take part, so one server found through two routes with different hosts
        // or ports gives two unequal values; server ID, name and base URL must be non-null or this
        // throws NullPointerException.
        if (mIsLocal != that.mIsLocal) return false;
        if (mIsReachableRemotely != that.mIsReachableRemotely) return false;
        if (mApiPort != that.mApiPort) return false;
        if (mMediaPort != that.mMediaPort) return false;
        if (!mServerID.equals(that.mServerID)) return false;
        if (!mName.equals(that.mName)) return false;
        // URL.equals compares hosts by resolving them, which can trigger a name lookup.
        return mBaseUrl.equals(that.mBaseUrl);
    }

    @Override
    public int hashCode() {
        // Mixes the same seven fields as equals, with multiplier 31, so equal instances always
        // hash alike.
        int result = mServerID.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + (mIsLocal ? 1 : 0);
        result = 31 * result + (mIsReachableRemotely ? 1 : 0);
        result = 31 * result + mBaseUrl.hashCode();
        result = 31 * result + mApiPort;
        result = 31 * result + mMediaPort;
        return result;
    }

    @Override
    public String toString() {
        return "AddressableTabloInfo{" +
                "mServerID='" + mServerID + '\'' +
                ", mName='" + mName + '\'' +
                ", mIsLocal=" + mIsLocal +
                ", mIsReachableRemotely=" + mIsReachableRemotely +
                ", mBaseUrl=" + mBaseUrl +
                ", mApiPort=" + mApiPort +
                ", mMediaPort=" + mMediaPort +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in the Parcel constructor exactly; booleans go out as 1
        // or 0 and the URL through Java serialization.
        dest.writeString(mServerID);
        dest.writeString(mName);
        dest.writeInt(mIsLocal ? 1 : 0);
        dest.writeInt(mIsReachableRemotely ? 1 : 0);
        dest.writeSerializable(mBaseUrl);
        dest.writeInt(mApiPort);
        dest.writeInt(mMediaPort);
    }

    public static final Creator<AddressableTabloInfo> CREATOR
            = new Creator<AddressableTabloInfo>() {
        @Override
        public AddressableTabloInfo createFromParcel(Parcel in) {
            return new AddressableTabloInfo(in);
        }

        @Override
        public AddressableTabloInfo[] newArray(int size) {
            return new AddressableTabloInfo[size];
        }
    };

    private AddressableTabloInfo(Parcel in) {
        mServerID = in.readString();
        mName = in.readString();
        // Any non-zero int reads back as true, matching the 1 or 0 written by writeToParcel.
        mIsLocal = in.readInt() != 0;
        mIsReachableRemotely = in.readInt() != 0;
        // The cast holds because writeToParcel stores the URL in this position.
        mBaseUrl = (URL) in.readSerializable();
        mApiPort = in.readInt();
        mMediaPort = in.readInt();
    }
}
