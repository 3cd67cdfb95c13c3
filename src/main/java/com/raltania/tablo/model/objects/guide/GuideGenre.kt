/*
 * Holds a guide genre as a title and a query parameter, built from a JSON string by a Gson
 * deserializer and passed between Android components as a Parcelable. The parcel constructor must
 * read the fields in the order writeToParcel writes them: title, then parameter.
 */
package com.raltania.tablo.model.objects.guide

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonDeserializer
import com.raltania.tablo.model.api.data.Entity

data class GuideGenre(
    val title: String,
    val parameter: String
): Entity, Parcelable {
    companion object {
        // The raw genre string serves as both the title and the query parameter.
        @JvmStatic
        val deserializer = JsonDeserializer<GuideGenre> { json, _, _ ->
            val title = json.asString
            val parameter = json.asString
            GuideGenre(title, parameter)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<GuideGenre> {
            override fun createFromParcel(parcel: Parcel): GuideGenre {
                return GuideGenre(parcel)
            }

            override fun newArray(size: Int) = arrayOfNulls<GuideGenre>(size)
        }
    }

    /**
     * A null string read from the parcel throws at !!.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(parameter)
    }
}
