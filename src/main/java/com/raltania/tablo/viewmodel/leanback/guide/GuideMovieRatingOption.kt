/*
 * Represents a submenu entry that can carry a rating range and an unrated flag along with the
 * usual id, label, disabled state and child options. It can be passed inside an Android Parcel.
 * writeToParcel and CREATOR.createFromParcel must handle the same fields in the same order, so any
 * field added to one must be added to the other at the same spot.
 */
package com.raltania.tablo.viewmodel.leanback.guide

import android.os.Parcel
import android.os.Parcelable

import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.localization.LocalizedString

data class GuideMovieRatingOption @JvmOverloads constructor(
    override val id: String,
    override val label: LocalizedString,
    override val appearsDisabled: Boolean = false,
    override val childOptions: List<SubMenuOption> = emptyList(),
    val minRating: Int? = null,
    val maxRating: Int? = null,
    val allowUnrated: Boolean? = null
): SubMenuOption {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeParcelable(label, flags)
        parcel.writeInt(if (appearsDisabled) 1 else 0)

        // The child count goes ahead of the children so the reader knows how many to read back. An
        // empty list writes just 0.
        parcel.writeInt(childOptions.count())
        for (childOption in childOptions) {
            parcel.writeParcelable(childOption, flags)
        }

        // Nullable values are preceded by a presence flag (0 = null, 1 = value follows)
        minRating.let {
            if (it == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeInt(it) }
        }
        maxRating.let {
            if (it == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeInt(it) }
        }
        allowUnrated.let {
            // The presence flag plus a 1/0 value gives three states: null is written as 0, false
            // as 1,0 and true as 1,1.
            if (it == null) parcel.writeInt(0) else { parcel.writeInt(1); parcel.writeInt(if (it) 1 else 0) }
        }
    }

    companion object CREATOR: Parcelable.Creator<GuideMovieRatingOption> {
        override fun createFromParcel(parcel: Parcel): GuideMovieRatingOption {
            val id = parcel.readString()!!
            val label = parcel.readParcelable<LocalizedString>(GuideMovieRatingOption::class.java.classLoader)!!
            val appearsDisabled = parcel.readInt() != 0
            val numChildOptions = parcel.readInt()
            // A count of 0 gives an empty list. Each child is read with this class's class loader.
            val childOptions = (0 until numChildOptions).map {
                parcel.readParcelable<SubMenuOption>(GuideMovieRatingOption::class.java.classLoader)!!
            }

            // Kotlin evaluates the flag read before the value read, which matches the write order.
            // For example, minRating 8 is read from 1,8, and null is read from a lone 0.
            val minRating = if (parcel.readInt() == 0) null else parcel.readInt()
            val maxRating = if (parcel.readInt() == 0) null else parcel.readInt()
            val allowUnrated = if (parcel.readInt() == 0) null else (parcel.readInt() != 0)

            return GuideMovieRatingOption(id, label, appearsDisabled, childOptions, minRating, maxRating, allowUnrated)
        }

        override fun newArray(size: Int) = arrayOfNulls<GuideMovieRatingOption>(size)
    }
}
