/*
 * Deserializes a JSON array into DomainInfo by passing it to AlticastParser.fromJsonArray with
 * Domain as the element type.
 */
package com.raltania.alticast.objects

import com.google.gson.JsonDeserializer
import com.raltania.alticast.AlticastParser

data class DomainInfo(val domains: List<Domain>) {

    companion object {

        val deserializer: JsonDeserializer<DomainInfo> = JsonDeserializer { jsonElement, _, _ ->
            DomainInfo(AlticastParser.fromJsonArray(jsonElement, Domain::class.java))
        }
    }
}
