/*
 * Unchecked Tablo error that pairs the server's info with a required version string. equals and
 * hashCode compare both fields by value, so two instances built from equal values match. toString
 * sets the server's version against the required one.
 */
package com.raltania.tablo.model.exceptions.tablo;

import com.raltania.tablo.model.objects.server.ServerInfo;

@SuppressWarnings("WeakerAccess")
public final class UnsupportedTabloException extends TabloException {
    private final ServerInfo mServerInfo;
    private final String mRequired;

    public UnsupportedTabloException(ServerInfo serverInfo, String required) {
        mServerInfo = serverInfo;
        mRequired = required;
    }

    public ServerInfo getServerInfo() {
        return mServerInfo;
    }

    public String getRequiredVersion() {
        return mRequired;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UnsupportedTabloException that = (UnsupportedTabloException) o;

        // Both fields are dereferenced without a null check, so this requires non-null server info
        // and required string on this instance, or it throws NullPointerException.
        if (!mServerInfo.equals(that.mServerInfo)) {
            return false;
        }
        return mRequired.equals(that.mRequired);

    }

    @Override
    public int hashCode() {
        // Combines the two field hashes with the usual 31 multiplier, over the same fields equals
        // compares, so equal instances hash alike.
        int result = mServerInfo.hashCode();
        result = 31 * result + mRequired.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // For server version v and requirement r this yields UnsupportedTablo(v <~> r).
        return "UnsupportedTablo("
                + mServerInfo.getVersion()
                + " <~> "
                + mRequired
                + ")";
    }
}
