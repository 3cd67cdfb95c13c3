/*
 * Pairs an AddressableTabloInfo with the ServerInfo obtained when it was verified. Server ID, name
 * and type are answered from the ServerInfo, while base URL and locality come from the
 * AddressableTabloInfo. Instances sort by case-insensitive name and then server ID, and are
 * parcelled as their two parts in a fixed order.
 */
package com.raltania.tablo.model.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.pvr.TabloInfo;
import com.raltania.tablo.model.pvr.TabloType;

import java.io.Serializable;
import java.net.URL;

/**
 * A Tablo that has been discovered via {@link Discoverer}, verified, and can be directly connected to.
 */
public final class ResolvedTabloInfo implements TabloInfo, Comparable<ResolvedTabloInfo>, Serializable, Parcelable {

    private final AddressableTabloInfo mAddressableInfo;

    private final ServerInfo mServerInfo;

    public ResolvedTabloInfo(AddressableTabloInfo addressableInfo, ServerInfo serverInfo) {
        mAddressableInfo = addressableInfo;
        mServerInfo = serverInfo;
    }

    public AddressableTabloInfo getAddressableInfo() {
        return mAddressableInfo;
    }

    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    public boolean isLocal() { return mAddressableInfo.isLocal(); }

    public boolean isReachableRemotely() {
        return mAddressableInfo.isReachableRemotely();
    }

    /**
     * The ID comes from the server's own response, not from the discovery source, so it can differ
     * from getAddressableInfo().getServerID().
     */
    @Override
    public String getServerID() {
        return mServerInfo.getServerID();
    }

    /**
     * Taken from the server's response, so a Bongour host name or cloud server name used during
     * discovery is not what appears here.
     */
    @Override
    public String getName() {
        return mServerInfo.getName();
    }

    public URL getBaseUrl() {
        return mAddressableInfo.getBaseUrl();
    }

    public TabloType getType() {
        return mServerInfo.getModel().getType();
    }

    @Override
    public String toString() {
        return new StringBuilder(getClass().getSimpleName())
                .append("(")
                .append(getServerID())
                .append(", ")
                .append(getName())
                .append(", ")
                .append(getBaseUrl())
                .append(", ")
                .append("local: ")
                .append(mAddressableInfo.isLocal())
                .append(")")
                .toString();
    }

    @Override
    public int compareTo(ResolvedTabloInfo resolvedTab) {
        // A null argument sorts this instance after it instead of throwing.
        if (resolvedTab == null) {
            return 1;
        } else {
            // Compare name first, then server ID
            int nameResult = getName().toLowerCase().compareTo(resolvedTab.getName().toLowerCase());
            return (nameResult == 0)
                    ? getServerID().compareTo(resolvedTab.getServerID())
                    : nameResult;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResolvedTabloInfo)) {
            return false;
        }

        ResolvedTabloInfo that = (ResolvedTabloInfo) o;
        // Both parts must match, so one server reached at two different addresses gives two
        // unequal instances.
        return this.mAddressableInfo.equals(that.mAddressableInfo)
                && this.mServerInfo.equals(that.mServerInfo);
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts that equals compares.
        return HashUtil.combine(mAddressableInfo.hashCode(), mServerInfo.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the address part before the server info; the Parcel constructor reads them back
        // in that order.
        dest.writeParcelable(mAddressableInfo, 0);
        dest.writeParcelable(mServerInfo, 0);
    }

    public static final Creator<ResolvedTabloInfo> CREATOR
            = new Creator<ResolvedTabloInfo>() {
        @Override
        public ResolvedTabloInfo createFromParcel(Parcel in) {
            return new ResolvedTabloInfo(in);
        }

        @Override
        public ResolvedTabloInfo[] newArray(int size) {
            return new ResolvedTabloInfo[size];
        }
    };

    private ResolvedTabloInfo(Parcel in) {
        // Each part is read with its own class's loader so that its Parcelable CREATOR can be
        // found.
        mAddressableInfo = in.readParcelable(AddressableTabloInfo.class.getClassLoader());
        mServerInfo = in.readParcelable(ServerInfo.class.getClassLoader());
    }
}
