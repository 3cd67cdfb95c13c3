/*
 * Reads a JSON object's methods array through AlticastParser.fromJsonArray, with String as the
 * element type, into a MethodSubscriptionInfo of subscribed method names.
 */
package com.raltania.alticast.objects

import com.google.gson.JsonDeserializer
import com.raltania.alticast.AlticastParser

data class MethodSubscriptionInfo(val subscribedMethods: List<String>) {

    companion object {

        val deserializer: JsonDeserializer<MethodSubscriptionInfo> = JsonDeserializer { jsonElement, _, _ ->
            jsonElement.asJsonObject.run {
                MethodSubscriptionInfo(AlticastParser.fromJsonArray(get("methods"), String::class.java))
            }
        }
    }
}
