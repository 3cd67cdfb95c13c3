/*
 * Navigation key that opens a new ManageSubscriptionFragment, with its group parent taken from
 * TabloKey.create(). It holds no fields, so its parcel form is empty and any two instances carry
 * the same content.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.leanback.ui.subscription.ManageSubscriptionFragment;

public final class ManageSubscriptionKey extends BaseKey implements GroupChildKey {
    public static final Parcelable.Creator<ManageSubscriptionKey> CREATOR = new Parcelable.Creator<ManageSubscriptionKey>() {
        public ManageSubscriptionKey createFromParcel(Parcel parcel) {
            return new ManageSubscriptionKey(parcel);
        }

        public ManageSubscriptionKey[] newArray(int i) {
            return new ManageSubscriptionKey[i];
        }
    };

    public ManageSubscriptionKey() {
    }

    public Fragment createFragment() {
        // A fresh fragment is built for each call; the key does not keep it.
        return new ManageSubscriptionFragment();
    }

    public GroupParentKey getParentKey() {
        return TabloKey.create();
    }

    /**
     * With no state to store, nothing is written here, and the private constructor reads nothing
     * back, so writing and reading stay consistent.
     */
    public void writeToParcel(Parcel parcel, int i) {
    }

    private ManageSubscriptionKey(Parcel parcel) {
    }

    public int describeContents() {
        return 0;
    }
}
