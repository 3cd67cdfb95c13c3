/*
 * Holds an access and secret key pair that can move between Android components as a Parcelable and
 * be read from JSON through a Gson deserializer.
 */
package com.raltania.tablo.model.api

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonDeserializer

data class APIKeys(
    val accessKey: String,
    val secretKey: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes accessKey and then secretKey, so createFromParcel must read them back in the same
     * order.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(this@APIKeys.accessKey)
            writeString(this@APIKeys.secretKey)
        }
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<APIKeys> {
            override fun createFromParcel(parcel: Parcel): APIKeys {

                // The !! throws if the parcel held a null string, rather than building keys with
                // null fields.
                val accessKey = parcel.readString()!!
                val secretKey = parcel.readString()!!

                return APIKeys(accessKey, secretKey)
            }

            override fun newArray(size: Int): Array<APIKeys?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        val default = APIKeys(
            "YOUR_ACCESS_KEY",
            "YOUR_SECRET_KEY"
        )

        @JvmStatic
        val deserializer = JsonDeserializer { json, _, _ ->
            val jsonObject = json.asJsonObject

            // If access_key or secret_key is missing, the lookup returns null and asString throws,
            // so the JSON needs both members.
            val accessKey = jsonObject["access_key"].asString
            val secretKey = jsonObject["secret_key"].asString

            val apiKeys = APIKeys(
                accessKey = accessKey,
                secretKey = secretKey
            )

            apiKeys
        }
    }
}
