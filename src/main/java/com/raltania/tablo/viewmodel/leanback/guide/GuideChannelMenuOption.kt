/*
 * Describes a guide submenu entry tied to one channel, carrying its path, name and number
 * alongside the shared submenu fields, and makes it Parcelable so it can be stored in a Parcel.
 * writeToParcel flattens the fields in a fixed sequence and CREATOR.createFromParcel reads them
 * back in that same sequence, so the two must change together.
 */
package com.raltania.tablo.viewmodel.leanback.guide

import android.os.Parcel
import android.os.Parcelable
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.localization.LocalizedString

data class GuideChannelMenuOption
    @JvmOverloads
    constructor(override val id: String,
                override val label: LocalizedString,
                override val appearsDisabled: Boolean = false,
                override val childOptions: List<SubMenuOption> = listOf(),

                val channelPath: ObjectPath,
                val channelName: String,
                val channelNumber: String) : SubMenuOption,
        Parcelable
{

// Required by Parcelable
    override fun describeContents(): Int = 0

    // Field order here is the parcel layout: id, label, disabled flag, child count and children,
    // then the three channel fields; reordering it without changing createFromParcel shifts every
    // later read.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeParcelable(label, flags)
        dest.writeInt(if (appearsDisabled) 1 else 0)
        // The size is written first so the reader knows how many child entries follow; for two
        // children the parcel holds 2 followed by two parcelables.
        dest.writeInt(childOptions.size)
        for (invidMenu in childOptions) {
            dest.writeParcelable(invidMenu, flags)
        }
        dest.writeParcelable(channelPath, flags)
        dest.writeString(channelName)
        dest.writeString(channelNumber)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GuideChannelMenuOption> = object : Parcelable.Creator<GuideChannelMenuOption> {
            override fun createFromParcel(source: Parcel): GuideChannelMenuOption {

                // Each non-null assertion here throws NullPointerException if the value read back
                // is null, for example when the parcel was written in a different order.
                val id = source.readString()!!
                val label = source.readParcelable<LocalizedString>(GuideChannelMenuOption::class.java.classLoader)!!
                val appearsDisabled = source.readInt() != 0
                @Suppress("UNCHECKED_CAST")
                val childOptions = run {
                    // Reads the count written by writeToParcel and loops exactly that many times;
                    // a count of zero yields an empty list.
                    val length = source.readInt()
                    val array = mutableListOf<SubMenuOption?>()
                    for (i in 0 until length) {
                        val invidMenu = source.readParcelable<SubMenuOption>(GuideChannelMenuOption::class.java.classLoader)
                        array.add(invidMenu)
                    }
                    array.toList() as List<SubMenuOption>
                }
                val channelPath = source.readParcelable<ObjectPath>(GuideChannelMenuOption::class.java.classLoader)!!
                val channelName = source.readString()!!
                val channelNumber = source.readString()!!

                return GuideChannelMenuOption(
                        id,
                        label,
                        appearsDisabled,
                        childOptions,
                        channelPath,
                        channelName,
                        channelNumber
                )
            }

            override fun newArray(size: Int): Array<GuideChannelMenuOption?> = arrayOfNulls(size)
        }
    }
}
