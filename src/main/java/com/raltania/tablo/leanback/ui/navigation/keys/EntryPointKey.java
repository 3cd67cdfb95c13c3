/*
 * Navigation key whose createFragment returns a new EmptyFragment. It carries no state, so
 * parceling writes and reads nothing, and all instances share the tag "EntryPointKey()" and
 * compare equal.
 */
package com.raltania.tablo.leanback.ui.navigation.keys;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.common.EmptyFragment;

public final class EntryPointKey extends BaseKey {

    /**
     * This constructor is public, unlike the private constructors of the other field-less keys
     * here, so the key can be built directly as well as through create.
     */
    public EntryPointKey() { }

    public static EntryPointKey create() {
        return new EntryPointKey();
    }

    @Override
    public Fragment createFragment() {
        return new EmptyFragment();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // no-op
    }

    private EntryPointKey(Parcel in) { }

//Leanback Parcelable
    public static final Parcelable.Creator<EntryPointKey> CREATOR = new Parcelable.Creator<EntryPointKey>() {
        public EntryPointKey createFromParcel(Parcel in) {
            return new EntryPointKey(in);

        }

        public EntryPointKey[] newArray(int size) {
            return new EntryPointKey[size];
        }
    };
}
