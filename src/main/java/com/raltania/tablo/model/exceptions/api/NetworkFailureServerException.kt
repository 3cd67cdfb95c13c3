/*
 * Describes a network failure as a ServerException built with 503, plus a Gson deserializer that
 * maps the JSON "kind" field to a Kind.
 */
package com.raltania.tablo.model.exceptions.api

import com.google.gson.JsonDeserializer

data class NetworkFailureServerException(
    val kind: Kind
) : ServerException(503) {

    sealed class Kind {
        object NoInternetConnection : Kind()
        data class Unknown(val value: String? = "") : Kind()
    }

    companion object {
        @JvmStatic
        val deserializer: JsonDeserializer<NetworkFailureServerException> =
            JsonDeserializer { json, _, _ ->
                val objJson = json.asJsonObject
                val kind = objJson.get("kind").asString

                // Only "no_internet_connection" maps to the shared object; any other string is
                // kept verbatim in Unknown.
                NetworkFailureServerException(
                    when (kind) {
                        "no_internet_connection" -> Kind.NoInternetConnection
                        else -> Kind.Unknown(kind)
                    }
                )
            }
    }
}
