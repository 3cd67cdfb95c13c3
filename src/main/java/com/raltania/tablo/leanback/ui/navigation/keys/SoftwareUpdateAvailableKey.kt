/*
 * A navigation key that opens the software update screen, passing true to its fragment factory. It
 * holds no state. To the Parcel it writes one placeholder int, which CREATOR reads and discards
 * before making a new key. Its parent in the group hierarchy is the Tablo key.
 */
package com.raltania.tablo.leanback.ui.navigation.keys

import android.os.Parcel
import android.os.Parcelable

import androidx.fragment.app.Fragment

import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupChildKey
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentKey
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.TabloKey
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateAvailableFragment

class SoftwareUpdateAvailableKey : BaseKey(), GroupChildKey {
    override fun createFragment(): Fragment {
        // Each call makes a new fragment with the same boolean argument.
        return SoftwareUpdateAvailableFragment.create(true)
    }

    // <editor-fold desc="Parcelable">

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only a placeholder int is written, since there are no fields to store.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<SoftwareUpdateAvailableKey> {
            override fun createFromParcel(parcel: Parcel): SoftwareUpdateAvailableKey {
                // The value read is thrown away. Reading it only keeps the parcel offset matched
                // to the write.
                parcel.readInt()
                return SoftwareUpdateAvailableKey()
            }

            override fun newArray(size: Int): Array<SoftwareUpdateAvailableKey?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic fun create(): SoftwareUpdateAvailableKey {
            return SoftwareUpdateAvailableKey()
        }
    }

    /**
     * Groups this screen under the Tablo parent key.
     */
    override fun getParentKey(): GroupParentKey {
        return TabloKey.create()
    }

    // </editor-fold>
}
