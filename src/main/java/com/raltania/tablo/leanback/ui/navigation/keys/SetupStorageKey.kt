/*
 * A navigation key for the storage setup step that carries no data. Its Parcel form is a single
 * int, which is written and then read back only to keep the stream in step. Every key created from
 * a parcel or from create() is the same new empty key under the Tablo group.
 */
package com.raltania.tablo.leanback.ui.navigation.keys

import android.os.Parcel
import android.os.Parcelable

import androidx.fragment.app.Fragment

import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey
import com.raltania.tablo.leanback.ui.setup.steps.storage.SetupStorageFragment

class SetupStorageKey : BaseKey(), GroupChildKey {
    override fun createFragment(): Fragment {
        return SetupStorageFragment()
    }

    // <editor-fold desc="Parcelable">

    override fun describeContents(): Int { return 0 }

    /**
     * The key has no fields, so only one placeholder int is written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<SetupStorageKey> {
            override fun createFromParcel(parcel: Parcel): SetupStorageKey {
                // Reads back the placeholder int, keeping the parcel position aligned with
                // writeToParcel.
                parcel.readInt()
                return SetupStorageKey()
            }

            override fun newArray(size: Int): Array<SetupStorageKey?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic fun create(): SetupStorageKey {
            return SetupStorageKey()
        }
    }

    /**
     * Puts this key under the Tablo group.
     */
    override fun getParentKey(): GroupParentKey {
        return TabloKey.create()
    }
    // </editor-fold>
}
