/*
 * Navigation key that opens a new ChannelScanFragmentLeanback, with its group parent taken from
 * TabloKey.create(). It has no fields, so its parcel form is empty and any two instances carry the
 * same content.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.channelscan.ChannelScanFragmentLeanback;
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;

import javax.annotation.Nullable;

public final class EditChannelKey extends BaseKey implements GroupChildKey {
    public static final Parcelable.Creator<EditChannelKey> CREATOR = new Parcelable.Creator<EditChannelKey>() {
        public EditChannelKey createFromParcel(Parcel parcel) {
            return new EditChannelKey(parcel);
        }

        public EditChannelKey[] newArray(int i) {
            return new EditChannelKey[i];
        }
    };

    public EditChannelKey() {
    }

    public Fragment createFragment() {
        // A new fragment instance is created on each call rather than reused.
        return new ChannelScanFragmentLeanback();
    }

    /**
     * The annotation allows null, but this body has no null branch of its own and passes on
     * whatever TabloKey.create() returns.
     */
    @Nullable
    public GroupParentKey getParentKey() {
        return TabloKey.create();
    }

    /**
     * The key has no state, so nothing is written, and the private constructor reads nothing back.
     */
    public void writeToParcel(Parcel parcel, int i) {
    }

    private EditChannelKey(Parcel parcel) {
    }

    public int describeContents() {
        return 0;
    }
}
