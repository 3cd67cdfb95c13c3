/*
 * Builds AccountServices from a JSON object by passing its "cloud" member to APIParser's version-1
 * deserialization, asking for a CloudService, and wrapping the result.
 */
package com.raltania.tablo.model.accountlink

import com.google.gson.JsonDeserializer
import com.raltania.tablo.model.api.APIParser

data class AccountServices(val cloud: CloudService) {
    companion object {
        @JvmStatic
        val deserializer: JsonDeserializer<AccountServices> = JsonDeserializer { json, _, context ->
            val cloud: CloudService =
                APIParser.deserializeV1(
                    context,
                    json.asJsonObject.get("cloud"),
                    CloudService::class.java
                )

            AccountServices(cloud)
        }
    }
}
