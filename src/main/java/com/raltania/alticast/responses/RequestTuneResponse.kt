package com.raltania.alticast.responses

import com.google.gson.JsonDeserializer
import com.raltania.alticast.objects.TunerID

data class RequestTuneResponse(val tunerId: TunerID) {
    companion object {
        val deserializer = JsonDeserializer<RequestTuneResponse> { json, _, _ ->
            val obj = json.asJsonObject
            // TunerID is a typealias for String, so this cast never changes or checks anything.
            RequestTuneResponse(obj["tunerId"].asString as TunerID)
        }
    }
}
