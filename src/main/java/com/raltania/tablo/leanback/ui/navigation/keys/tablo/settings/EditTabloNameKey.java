/*
 * Navigation key that opens a new EditTabloNameFragment, with its group parent taken from
 * TabloKey.create(). It has no fields, so parceling stores nothing and any two instances carry the
 * same content.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo.settings;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey;
import com.raltania.tablo.leanback.ui.settings.editname.EditTabloNameFragment;

public final class EditTabloNameKey extends BaseKey implements GroupChildKey {
    public static final Parcelable.Creator<EditTabloNameKey> CREATOR = new Parcelable.Creator<EditTabloNameKey>() {
        public EditTabloNameKey createFromParcel(Parcel parcel) {
            return new EditTabloNameKey(parcel);
        }

        public EditTabloNameKey[] newArray(int i) {
            return new EditTabloNameKey[i];
        }
    };

    public EditTabloNameKey() {
    }

    public Fragment createFragment() {
        // A new fragment is made on every call rather than cached on the key.
        return new EditTabloNameFragment();
    }

    public GroupParentKey getParentKey() {
        return TabloKey.create();
    }

    /**
     * Nothing is written since the key holds no state; the private parcel constructor reads
     * nothing, keeping the write and read in step.
     */
    public void writeToParcel(Parcel parcel, int i) {
    }

    private EditTabloNameKey(Parcel parcel) {
    }

    public int describeContents() {
        return 0;
    }
}
