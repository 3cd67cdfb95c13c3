/*
 * Describes a guide submenu entry that stands for one genre, pairing a GuideGenre with the shared
 * submenu fields, and makes it Parcelable. Serialization follows the same pattern as the channel
 * option: writeToParcel emits fields in a fixed sequence and CREATOR reads them back in that
 * sequence, so both sides must stay in step.
 */
package com.raltania.tablo.viewmodel.leanback.guide

import android.os.Parcel
import android.os.Parcelable
import com.raltania.tablo.model.objects.guide.GuideGenre
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.localization.LocalizedString

data class GuideGenreMenuOption
@JvmOverloads
constructor(override val id: String,
            override val label: LocalizedString,
            override val appearsDisabled: Boolean = false,
            override val childOptions: List<SubMenuOption> = listOf(),

            val genre: GuideGenre) : SubMenuOption,
        Parcelable
{

    // Required by Parcelable
    override fun describeContents(): Int = 0

    // Order written: id, label, disabled flag as 1 or 0, child count, each child, then the genre
    // last.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeParcelable(label, flags)
        dest.writeInt(if (appearsDisabled) 1 else 0)
        // The count prefix tells the reader how many times to loop; three children write 3
        // followed by three parcelables.
        dest.writeInt(childOptions.size)
        for (invidMenu in childOptions) {
            dest.writeParcelable(invidMenu, flags)
        }
        dest.writeParcelable(genre, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GuideGenreMenuOption> = object : Parcelable.Creator<GuideGenreMenuOption> {
            override fun createFromParcel(source: Parcel): GuideGenreMenuOption {

                val id = source.readString()!!
                val label = source.readParcelable<LocalizedString>(GuideGenreMenuOption::class.java.classLoader)!!
                val appearsDisabled = source.readInt() != 0
                // The list is gathered with nullable elements and then cast to the non-null type,
                // a cast the compiler cannot check, hence the suppression.
                @Suppress("UNCHECKED_CAST")
                val childOptions = run {
                    val length = source.readInt()
                    val array = mutableListOf<SubMenuOption?>()
                    for (i in 0 until length) {
                        val invidMenu = source.readParcelable<SubMenuOption>(GuideGenreMenuOption::class.java.classLoader)
                        array.add(invidMenu)
                    }
                    array.toList() as List<SubMenuOption>
                }

                // Read last because writeToParcel writes the genre last; the assertion throws if
                // it comes back null.
                val genre = source.readParcelable<GuideGenre>(GuideGenreMenuOption::class.java.classLoader)!!

                return GuideGenreMenuOption(
                        id,
                        label,
                        appearsDisabled,
                        childOptions,
                        genre
                )
            }

            override fun newArray(size: Int): Array<GuideGenreMenuOption?> = arrayOfNulls(size)
        }
    }
}
