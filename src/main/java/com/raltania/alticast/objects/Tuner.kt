/*
 * Models one tuner's lock flag, location and signal figures, with a Gson deserializer that reads
 * them from a JSON object under the keys tunerId, locked, location, snr and ber.
 */
package com.raltania.alticast.objects

import com.google.gson.JsonDeserializer

typealias TunerID = String

data class Tuner(val id: String,
            val locked: Boolean,
            val location: String,
            val signalToNoiseRatio: Int,
            val bitErrorRate: Int) {

    companion object {
        val deserializer = JsonDeserializer<Tuner> { json, _, _ ->
            val obj = json.asJsonObject
            Tuner(obj["tunerId"].asString,
                    obj["locked"].asBoolean,
                    obj["location"].asString,
                    obj["snr"].asInt,
                    obj["ber"].asInt)
        }
    }

}
