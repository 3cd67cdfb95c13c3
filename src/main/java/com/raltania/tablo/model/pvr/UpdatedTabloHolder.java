/*
 * Immutable value that bundles a Tablo with its model type, a name and an optional host. Equality,
 * hashing and toString all use the tablo, name and host but leave out the type. Two holders that
 * differ only in TabloType are therefore equal and hash alike.
 */
package com.raltania.tablo.model.pvr;

import com.google.common.base.Optional;
import com.raltania.common.utils.HashUtil;

public final class UpdatedTabloHolder {

    private final Tablo mTablo;
    private final TabloType mTabloType;
    private final String mName;
    private final Optional<String> mHost;

    public UpdatedTabloHolder(Tablo tablo, TabloType tabloType, String name, Optional<String> host) {
        mTablo = tablo;
        mTabloType = tabloType;
        mName = name;
        mHost = host;
    }

    public Tablo getTablo() {
        return mTablo;
    }

    public TabloType getTabloType() {
        return mTabloType;
    }

    public String getName() {
        return mName;
    }

    public Optional<String> getHost() {
        return mHost;
    }

    @Override
    public String toString() {
        return "UpdatedTabloHolder(" +
                "Tablo=" + mTablo + ", " +
                mName + ", " +
                mHost +
                ")";
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without throwing.
        if (!(obj instanceof UpdatedTabloHolder)) {
            return false;
        }
        UpdatedTabloHolder other = (UpdatedTabloHolder) obj;
        // mTablo, mName and mHost are dereferenced without checks, so a holder built with a null
        // in any of them throws here.
        return mTablo.equals(other.mTablo) &&
                mName.equals(other.mName) &&
                mHost.equals(other.mHost);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three fields that equals compares, which keeps the hash consistent
        // with equality.
        return HashUtil.combine(
                mTablo.hashCode(),
                mName.hashCode(),
                mHost.hashCode()
        );
    }
}
