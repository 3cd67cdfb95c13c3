/*
 * Reads a cloud server's ID, name and URL from the "server_id", "name" and "url" members of a JSON
 * object; if any of these members is missing, the read fails.
 */
package com.raltania.tablo.model.accountlink

import com.google.gson.JsonDeserializer
import com.raltania.tablo.model.kotlin.extensions.gson.asURL
import java.net.URL

data class CloudServer(val serverID: String, val name: String, val url: URL) {
    companion object {
        @JvmStatic
        val deserializer: JsonDeserializer<CloudServer> = JsonDeserializer { json, _, _ ->
            with(json.asJsonObject) {
                CloudServer(this["server_id"].asString, this["name"].asString, this["url"].asURL())
            }
        }
    }
}
