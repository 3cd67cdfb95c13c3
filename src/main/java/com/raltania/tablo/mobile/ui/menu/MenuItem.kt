/*
 * Defines three kinds of menu entries, a header naming a Tablo and its type, an option tied to a
 * MenuOption, and a plain action, all under one sealed parcelable type so menus can be passed
 * between Android components. Each subtype writes its fields to a Parcel in a fixed order, and its
 * CREATOR reads them back in that same order. Enums travel as their name strings and booleans as
 * ints.
 */
package com.raltania.tablo.mobile.ui.menu

import android.os.Parcel
import android.os.Parcelable
import com.raltania.tablo.model.pvr.TabloType
import com.raltania.tablo.viewmodel.menu.MenuOption

/**
 * Sealed, so a when over entries can cover Header, Option and Action exhaustively.
 */
sealed class MenuItem : Parcelable
{
    // Custom menu header, indicating which Tablo this menu is associated with

    data class Header(
        val tabloName: String,
        val tabloType: TabloType,
    ) : MenuItem()
    {
        /**
         * Returns 0 because no field holds a file descriptor.
         */
        override fun describeContents(): Int
        {
            return 0
        }

        override fun writeToParcel(
            parcel: Parcel,
            flags: Int,
        )
        {
            parcel.writeString(tabloName)
            parcel.writeString(tabloType.name)
        }

        companion object CREATOR : Parcelable.Creator<Header>
        {
            override fun createFromParcel(parcel: Parcel): Header
            {
                // Reads the name first, then the type name, matching writeToParcel; the !! throws
                // if a string is missing, and valueOf throws if the stored name matches no
                // TabloType constant.
                return Header(parcel.readString()!!, TabloType.valueOf(parcel.readString()!!))
            }

            override fun newArray(size: Int): Array<Header?>
            {
                // Slots start as null and are filled by the framework while it unparcels an array.
                return arrayOfNulls(size)
            }
        }
    }


    // Custom menu options

    data class Option(
        val itemId: Int,
        val label: String,
        val normalIconId: Int,
        val focusedIconId: Int,
        val enabled: Boolean,
        val option: MenuOption,
    ) : MenuItem()
    {
        override fun describeContents(): Int
        {
            return 0
        }

        override fun writeToParcel(
            parcel: Parcel,
            flags: Int,
        )
        {
            parcel.writeInt(itemId)
            parcel.writeString(label)
            parcel.writeInt(normalIconId)
            parcel.writeInt(focusedIconId)
            // Stored as 1 or 0, and read back with any nonzero value meaning true.
            parcel.writeInt(if (enabled) 1 else 0)
            // Stored by enum name, so a parcel holding a since-renamed MenuOption name fails in
            // valueOf on read.
            parcel.writeString(option.name)
        }

        companion object CREATOR : Parcelable.Creator<Option>
        {
            override fun createFromParcel(parcel: Parcel): Option
            {
                val option: Option

                // Reads id, label, normal icon, focused icon, enabled flag and option name,
                // mirroring writeToParcel; swapping two int reads would silently mix up the icon
                // ids.
                option = Option(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    MenuOption.valueOf(parcel.readString()!!)
                )

                return option
            }

            override fun newArray(size: Int): Array<Option?>
            {
                return arrayOfNulls(size)
            }
        }
    }


    // Custom menu actions

    data class Action(
        val actionId: Int,
        val label: String,
        val normalIconId: Int,
        val focusedIconId: Int,
        val enabled: Boolean,
    ) : MenuItem()
    {
        override fun describeContents(): Int
        {
            return 0
        }

        override fun writeToParcel(
            parcel: Parcel,
            flags: Int,
        )
        {
            // Same layout as Option but without the enum, so any change here needs a matching
            // change in createFromParcel below.
            parcel.writeInt(actionId)
            parcel.writeString(label)
            parcel.writeInt(normalIconId)
            parcel.writeInt(focusedIconId)
            parcel.writeInt(if (enabled) 1 else 0)
        }

        companion object CREATOR : Parcelable.Creator<Action>
        {
            override fun createFromParcel(parcel: Parcel): Action
            {
                return Action(
                    parcel.readInt(), parcel.readString()!!, parcel.readInt(),
                    parcel.readInt(), parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<Action?>
            {
                return arrayOfNulls(size)
            }
        }
    }
}
