/*
 * Describes an unavailable server as a ServerException built with 503, plus a Gson deserializer
 * that reads the JSON "reason" field and, for a busy server, its retry delay.
 */
package com.raltania.tablo.model.exceptions.api

import com.google.gson.JsonDeserializer

data class UnavailableServerException(val reason: Reason) : ServerException(503) {

    sealed class Reason {
        data class ServerBusy(val retryInMillis: Long) : Reason()
        data class Unknown(val value: String? = "") : Reason()
    }

    companion object {
        @JvmStatic
        val deserializer: JsonDeserializer<UnavailableServerException> =
            JsonDeserializer { json, _, _ ->
                val objJson = json.asJsonObject
                val reason = objJson.get("reason").asString

                when (reason) {
                    "server_busy" -> {
                        // "retry_in" is read only for "server_busy" and stored as retryInMillis;
                        // any other reason string is kept verbatim in Unknown without reading
                        // further fields.
                        val retryIn = objJson.get("retry_in").asLong
                        UnavailableServerException(
                            Reason.ServerBusy(retryIn)
                        )
                    }
                    else -> UnavailableServerException(
                        Reason.Unknown(reason)
                    )
                }
            }
    }
}
