/*
 * Navigation key that opens a new ConfigureLocastFragment, with its group parent taken from
 * TabloKey.create(). It has no fields, so parceling writes and reads nothing and any two instances
 * carry the same content.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.leanback.ui.settings.locast.ConfigureLocastFragment;

public final class ConfigureLocastKey extends BaseKey implements GroupChildKey {
    public static final Parcelable.Creator<ConfigureLocastKey> CREATOR = new Parcelable.Creator<ConfigureLocastKey>() {
        public ConfigureLocastKey createFromParcel(Parcel parcel) {
            return new ConfigureLocastKey(parcel);
        }

        public ConfigureLocastKey[] newArray(int i) {
            return new ConfigureLocastKey[i];
        }
    };

    public ConfigureLocastKey() {
    }

    public Fragment createFragment() {
        // A fresh fragment is built on every call; the key keeps no reference to it.
        return new ConfigureLocastFragment();
    }

    public GroupParentKey getParentKey() {
        return TabloKey.create();
    }

    /**
     * Nothing is written because the key holds no state. The private parcel constructor reads
     * nothing in return, which keeps the two in step.
     */
    public void writeToParcel(Parcel parcel, int i) {
    }

    private ConfigureLocastKey(Parcel parcel) {
    }

    public int describeContents() {
        return 0;
    }
}
