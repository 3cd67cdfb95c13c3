/*
 * Stateless parent key for the Tablo screen, whose createFragment builds a new
 * TabloFragmentLeanback. It implements GroupParentKey, so child keys such as ReadMoreKey and
 * GuideShowDetailsKey return it as their parent.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.tablo;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey;
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey;
import com.raltania.tablo.leanback.ui.tablo.TabloFragmentLeanback;

public final class TabloKey extends BaseKey implements GroupParentKey {

    @Override
    public Fragment createFragment() {
        return new TabloFragmentLeanback();
    }

    /**
     * The constructor is private. Because BaseKey equality uses the tag "TabloKey()", every
     * instance from create or the CREATOR equals every other.
     */
    private TabloKey() {
    }

    public static TabloKey create() {
        return new TabloKey();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // no-op
    }

    /**
     * Reads nothing, since the class alone is enough to restore the key.
     */
    private TabloKey(Parcel in) { }

//Leanback Parcelable
    public static final Parcelable.Creator<TabloKey> CREATOR = new Parcelable.Creator<TabloKey>() {
        public TabloKey createFromParcel(Parcel in) {
            return new TabloKey(in);

        }

        public TabloKey[] newArray(int size) {
            return new TabloKey[size];
        }
    };
}
