/*
 * Turns a JSON object holding tunerId, domainId, location and state strings into an immutable
 * tuner record. The Gson deserializer builds the record straight from those fields and maps the
 * state string to a locked flag.
 */
package com.raltania.alticast.responses

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import timber.log.Timber
import java.lang.reflect.Type

data class TunerStateUpdate(
    val id: String,
    val domainId: String,
    val location: String,
    val locked: Boolean
) {
    companion object {
        val deserializer = JsonDeserializer { json: JsonElement, _: Type?, _: JsonDeserializationContext? ->

            val objJson = json.asJsonObject
            // Each read assumes its key is present with a primitive value; a missing key makes the
            // asString call throw.
            val tunerId = objJson["tunerId"].asString
            val domainId = objJson["domainId"].asString
            val location = objJson["location"].asString
            val state = objJson["state"].asString

            val locked = when (state) {
                "locked" -> true
                "unlocked" -> false
                else -> {
                    // Any other value, such as "Locked" with a capital letter, logs a warning and
                    // is treated as unlocked instead of failing.
                    Timber.w("TunerStateUpdate.deserializer() unrecognized 'state' = $state")
                    false
                }
            }

            TunerStateUpdate(tunerId, domainId, location, locked)
        }
    }
}
