/*
 * Groups services to add, remove and modify; its Gson deserializer builds each list from the
 * same-named array in a JSON object.
 */
package com.raltania.alticast.responses

import com.google.gson.JsonDeserializer
import com.raltania.alticast.AlticastParser
import com.raltania.alticast.objects.Service

data class ServiceListUpdate(val add: List<Service>, val remove: List<Service>, val modify: List<Service>) {
    companion object {
        val deserializer = JsonDeserializer<ServiceListUpdate> { json, _, _ ->
            val obj = json.asJsonObject
            // Arguments are named, so modify and remove land in the right fields despite the
            // different order.
            ServiceListUpdate(add = AlticastParser.fromJsonArray(obj["add"], Service::class.java),
                    modify = AlticastParser.fromJsonArray(obj["modify"], Service::class.java),
                    remove = AlticastParser.fromJsonArray(obj["remove"], Service::class.java))
        }
    }
}
