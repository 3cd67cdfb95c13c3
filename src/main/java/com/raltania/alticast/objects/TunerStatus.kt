/*
 * Wraps a list of tuners; its Gson deserializer passes the whole JSON element, as an array, to
 * AlticastParser.fromJsonArray with the Tuner type.
 */
package com.raltania.alticast.objects

import com.google.gson.JsonDeserializer
import com.raltania.alticast.AlticastParser

data class TunerStatus(val tuners: List<Tuner>) {

    companion object {
        val deserializer = JsonDeserializer<TunerStatus> { json, _, _ ->
            TunerStatus(AlticastParser.fromJsonArray(json, Tuner::class.java))
        }
    }

}
