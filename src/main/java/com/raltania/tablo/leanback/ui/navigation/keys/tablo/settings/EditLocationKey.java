/*
 * Navigation key that opens a new EditLocationFragment, with its group parent taken from
 * TabloKey.create(). Because it holds no fields, its parcel form is empty and any two instances
 * carry the same content.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.location.EditLocationFragment;
import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;

import javax.annotation.Nullable;

public final class EditLocationKey extends BaseKey implements GroupChildKey {
    public static final Parcelable.Creator<EditLocationKey> CREATOR = new Parcelable.Creator<EditLocationKey>() {
        public EditLocationKey createFromParcel(Parcel parcel) {
            return new EditLocationKey(parcel);
        }

        public EditLocationKey[] newArray(int i) {
            return new EditLocationKey[i];
        }
    };

    public EditLocationKey() {
    }

    public Fragment createFragment() {
        // Each call builds a new fragment; the key holds no reference to it.
        return new EditLocationFragment();
    }

    /**
     * The annotation allows null, but this body itself has no null branch and returns the result
     * of TabloKey.create().
     */
    @Nullable
    public GroupParentKey getParentKey() {
        return TabloKey.create();
    }

    /**
     * No state exists to store, and the matching private constructor likewise reads nothing, so
     * the empty write and read stay consistent.
     */
    public void writeToParcel(Parcel parcel, int i) {
    }

    private EditLocationKey(Parcel parcel) {
    }

    public int describeContents() {
        return 0;
    }
}
