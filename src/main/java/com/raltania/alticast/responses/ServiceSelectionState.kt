/*
 * Models a service selection as one of four sealed states; the Gson deserializer chooses the state
 * from a JSON object's serviceId and state fields.
 */
package com.raltania.alticast.responses

import com.google.gson.JsonDeserializer

sealed class ServiceSelectionState {
    companion object {
        val deserializer = JsonDeserializer<ServiceSelectionState> { json, _, _ ->
            val obj = json.asJsonObject
            // A missing or JSON-null serviceId counts as absent, and with no id the result is
            // NoSelection regardless of state.
            val serviceId = if (obj.has("serviceId") && !obj["serviceId"].isJsonNull) {
                obj["serviceId"]?.asString
            } else {
                null
            }
            if (serviceId == null) {
                NoSelection
            } else {
                // Unknown, missing or null state values also give NoSelection; "error"
                // additionally needs a nested error object with code and message.
                when (if (obj.has("state") && !obj["state"].isJsonNull) obj["state"]?.asString else null) {
                    "selecting" -> Selecting(serviceId)
                    "selected" -> Selected(serviceId)
                    "error" -> obj["error"].asJsonObject.run {
                        Error(serviceId,
                                get("code").asInt,
                                get("message").asString)
                    }
                    else -> NoSelection
                }
            }
        }
    }

    object NoSelection : ServiceSelectionState()

    data class Selecting(val serviceId: String) : ServiceSelectionState()

    data class Selected(val serviceId: String) : ServiceSelectionState()

    data class Error(val serviceId: String, val code: Int, val message: String) : ServiceSelectionState()
}
