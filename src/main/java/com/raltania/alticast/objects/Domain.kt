/*
 * Builds a Domain from a JSON object's id, display and description strings through a Gson
 * deserializer held on the companion object.
 */
package com.raltania.alticast.objects

import com.google.gson.JsonDeserializer

typealias DomainID = String

/**
 A class representing a broadcast domain.
 */
data class Domain(val id: String, val display: String, val description: String) {

    companion object {

        val deserializer: JsonDeserializer<Domain> = JsonDeserializer { jsonElement, _, _ ->
            return@JsonDeserializer jsonElement.asJsonObject.run {
                // Each key is required, because an absent one makes get return null and the
                // conversion fail.
                val id = get("id").asString
                val display = get("display").asString
                val description = get("description").asString

                Domain(id, display, description)
            }
        }
    }
}
