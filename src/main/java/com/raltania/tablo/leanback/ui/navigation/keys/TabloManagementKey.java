/*
 * Navigation key for TabloManagerFragmentLeanback. create returns a new stateless key,
 * createFragment builds a fresh fragment on each call, and parceling carries no data.
 */
package com.raltania.tablo.leanback.ui.navigation.keys;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.tablomanagement.TabloManagerFragmentLeanback;

public final class TabloManagementKey extends BaseKey {
    public static TabloManagementKey create(){
        return new TabloManagementKey();
    }

    /**
     * The constructor is private, so instances come only from create or the CREATOR. Any two
     * instances are equal because BaseKey compares the tag "TabloManagementKey()".
     */
    private TabloManagementKey() {

    }

    @Override
    public Fragment createFragment() {
        return new TabloManagerFragmentLeanback();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // No-op
    }

    // Leanback Parcelable
    public static final Parcelable.Creator<TabloManagementKey> CREATOR = new Parcelable.Creator<TabloManagementKey>() {
        public TabloManagementKey createFromParcel(Parcel in) {
            return new TabloManagementKey(in);
        }

        public TabloManagementKey[] newArray(int size) {
            return new TabloManagementKey[size];
        }
    };

    /**
     * Consumes nothing from the parcel, mirroring the empty writeToParcel.
     */
    private TabloManagementKey(Parcel in) {

    }
}
