/*
 * Represents a plain submenu entry with an id, a label, a disabled flag and nested child options.
 * It can be passed inside an Android Parcel. The writer and CREATOR read the same sequence: id,
 * label, the flag as 1/0, the child count, then each child.
 */
package com.raltania.tablo.viewmodel.leanback.guide

import android.os.Parcel
import android.os.Parcelable

import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.localization.LocalizedString

data class GuideSubMenuOption @JvmOverloads constructor(
    override val id: String,
    override val label: LocalizedString,
    override val appearsDisabled: Boolean = false,
    override val childOptions: List<SubMenuOption> = emptyList()
): SubMenuOption {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(label, flags)
        parcel.writeInt(if (appearsDisabled) 1 else 0)

        // Writing the count first tells createFromParcel how many children to read. Changing the
        // field order here breaks reading unless createFromParcel changes the same way.
        parcel.writeInt(childOptions.count())
        for (childOption in childOptions) {
            parcel.writeParcelable(childOption, flags)
        }
    }

    companion object CREATOR: Parcelable.Creator<GuideSubMenuOption> {
        override fun createFromParcel(parcel: Parcel): GuideSubMenuOption {
            val id = parcel.readString()!!
            val label = parcel.readParcelable<LocalizedString>(GuideSubMenuOption::class.java.classLoader)!!
            val appearsDisabled = parcel.readInt() != 0
            val numChildOptions = parcel.readInt()
            // When the count is 0, the range is empty and the result is an empty list.
            val childOptions = (0 until numChildOptions).map {
                parcel.readParcelable<SubMenuOption>(GuideSubMenuOption::class.java.classLoader)!!
            }
            return GuideSubMenuOption(id, label, appearsDisabled, childOptions)
        }

        override fun newArray(size: Int) = arrayOfNulls<GuideSubMenuOption>(size)
    }
}
