/*
 * Models the outcome of an IP token request. A Gson deserializer checks the "success" flag, and
 * only when it is true does it decode the same whole object as an IPToken.
 */
package com.raltania.tablo.model.association

import com.google.gson.JsonDeserializer
import com.raltania.tablo.model.api.APIParser

sealed class IPTokenResponse {
    data class Success(val token: IPToken) : IPTokenResponse()
    object Failed : IPTokenResponse()

    companion object {
        @JvmStatic
        val deserializer = JsonDeserializer<IPTokenResponse> { json, _, context ->
            val jsonObject = json.asJsonObject
            val success = jsonObject["success"]?.takeIf { !it.isJsonNull }
                ?.let { APIParser.deserializeV1(context, it, Boolean::class.javaObjectType) }

            // A missing flag, a JSON null flag or a false flag all give Failed.
            if (success != true) {
                Failed
            } else {
                Success(APIParser.deserializeV1(context, json, IPToken::class.java))
            }
        }
    }
}
