/*
 * Holds a token and its date, with a Gson deserializer that reads "token" directly as a string and
 * passes the "date" element through APIParser.deserializeV1 as a Date.
 */
package com.raltania.tablo.model.association

import com.google.gson.JsonDeserializer
import com.raltania.tablo.model.api.APIParser
import java.util.Date

data class IPToken(val token: String, val date: Date) {
    companion object {
        @JvmStatic
        val deserializer = JsonDeserializer<IPToken> { json, _, context ->
            val jsonObject = json.asJsonObject
            IPToken(
                jsonObject["token"].asString,
                APIParser.deserializeV1(context, jsonObject["date"], Date::class.java),
            )
        }
    }
}
