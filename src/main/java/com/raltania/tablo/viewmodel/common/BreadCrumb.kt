/*
 * Holds an ordered trail of localized strings, built from raw or already localized strings, and
 * makes it Parcelable so it can travel in Android bundles. writeToParcel writes the count and then
 * each item, and CREATOR reads them back in that same order, so the two must change together.
 */
package com.raltania.tablo.viewmodel.common

import android.os.Parcel
import android.os.Parcelable
import com.raltania.tablo.viewmodel.localization.LocalizedString

data class BreadCrumb(val crumbs: List<LocalizedString>) : Parcelable {

    /**
     * Wraps each raw string in a LocalizedString, so BreadCrumb("TV", "Shows") gives two crumbs.
     */
    constructor(vararg rawCrumbs: String) : this(rawCrumbs.map { LocalizedString(it) })

    constructor(vararg rawCrumbs: LocalizedString) : this(rawCrumbs.toList())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The size prefix tells createFromParcel how many items to read.
        parcel.writeInt(crumbs.size)
        crumbs.forEach {
            parcel.writeParcelable(it, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BreadCrumb> = object : Parcelable.Creator<BreadCrumb> {
            override fun createFromParcel(parcel: Parcel): BreadCrumb {
                val size = parcel.readInt()
                @Suppress("UNCHECKED_CAST")
                val parcelList = MutableList(size) {
                    // The unchecked cast drops the nullability of what readParcelable returns.
                    parcel.readParcelable<LocalizedString>(BreadCrumb::class.java.classLoader)
                } as List<LocalizedString>
                return BreadCrumb(parcelList)
            }

            override fun newArray(size: Int): Array<BreadCrumb?> {
                return arrayOfNulls(size)
            }
        }
    }
}
