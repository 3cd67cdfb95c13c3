/*
 * Navigation key with no fields for the screen shown after a successful Locast login. It creates a
 * new LocastLoginSuccessFragment on each request and reports a new TabloKey as its parent group.
 * Its parcel form is empty, and reading one back produces a new equivalent instance.
 */
package com.raltania.tablo.leanback.ui.navigation.keys.locast

import android.os.Parcel
import android.os.Parcelable

import androidx.fragment.app.Fragment

import com.raltania.tablo.leanback.ui.navigation.keys.BaseKey
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey
import com.raltania.tablo.leanback.ui.settings.locast.login.LocastLoginSuccessFragment

/**
 * Stateless key for the screen shown after a successful Locast login, under the TabloKey group.
 */
class LocastLoginSuccessKey : BaseKey(), GroupChildKey {
    override fun createFragment(): Fragment {
        // No arguments are passed, so the fragment cannot tell one key instance from another.
        return LocastLoginSuccessFragment()
    }

    override fun getParentKey(): GroupParentKey {
        return TabloKey.create()
    }

    // <editor-fold desc="Parcelable">

    override fun describeContents(): Int {
        // Returns 0 because nothing is written to the parcel, so there are no file descriptors.
        return 0
    }

    /**
     * Left empty because the key has no state. createFromParcel reads nothing to match, and any
     * field added later must be written here and read there.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<LocastLoginSuccessKey> {
            override fun createFromParcel(parcel: Parcel): LocastLoginSuccessKey {
                return LocastLoginSuccessKey()
            }

            override fun newArray(size: Int): Array<LocastLoginSuccessKey?> {
                return arrayOfNulls(size)
            }
        }
    }

    // </editor-fold>
}
