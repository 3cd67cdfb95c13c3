/*
 * Holds a single tuner id, which its Gson deserializer reads from the tunerId string field of a
 * JSON object.
 */
package com.raltania.alticast.responses

import com.google.gson.JsonDeserializer
import com.raltania.alticast.objects.TunerID

data class RequestTuneResponse(val tunerId: TunerID) {
    companion object {
        val deserializer = JsonDeserializer<RequestTuneResponse> { json, _, _ ->
            val obj = json.asJsonObject
            RequestTuneResponse(obj["tunerId"].asString)
        }
    }
}
