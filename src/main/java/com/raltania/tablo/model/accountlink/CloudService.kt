/*
 * Builds a CloudService from a JSON object by passing its "server" member to APIParser's version-1
 * deserialization, asking for a CloudServer, and wrapping the result.
 */
package com.raltania.tablo.model.accountlink

import com.google.gson.JsonDeserializer
import com.raltania.tablo.model.api.APIParser

data class CloudService(val server: CloudServer) {
    companion object {
        @JvmStatic
        val deserializer: JsonDeserializer<CloudService> = JsonDeserializer { json, _, context ->
            val server: CloudServer =
                APIParser.deserializeV1(
                    context,
                    json.asJsonObject.get("server"),
                    CloudServer::class.java
                )

            CloudService(server)
        }
    }
}
