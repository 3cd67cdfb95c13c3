/*
 * Holds the network info response and the Gson deserializers that build it from JSON. The
 * top-level deserializer reads the network object and passes each server element back to the Gson
 * context. That context resolves Device and Model through the adapters registered in it, such as
 * the two declared here.
 */
package com.raltania.tablo.model.association

import com.google.gson.JsonDeserializer
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.kotlin.extensions.gson.asURI
import com.raltania.tablo.model.kotlin.extensions.time.secondsToMillis
import com.raltania.tablo.model.objects.server.ServerVersion
import com.raltania.tablo.model.pvr.TabloType
import java.net.URI

data class ASNetworkInfo(
        val networkID: String,
        val servers: List<Device>
) {
    /**
     * Represents a (Tablo) device on the network.
     */
    data class Device(val serverID: String,
                      val serverName: String,
                      val serverVersion: ServerVersion,
                      val serverBuild: Int,
                      val localUri: URI,
                      val model: Model,
                      val timeSinceLastCheckedInMs: Long) {
        data class Model(val type: TabloType)

        companion object {
            @JvmStatic
            val deserializer: JsonDeserializer<Device> = JsonDeserializer { json, _, ctx ->
                val jsonObj = json.asJsonObject
                // Each key is read straight from the JsonObject, so an absent key gives null and
                // the read throws, failing the whole parse. age arrives as whole seconds through
                // asInt and passes through secondsToMillis.
                Device(
                        serverID = jsonObj["server_id"].asString,
                        serverName = jsonObj["name"].asString,
                        serverVersion = APIParser.deserializeV1(ctx, jsonObj["version"], ServerVersion::class.java),
                        serverBuild = jsonObj["build_number"].asInt,
                        localUri = jsonObj["local_url"].asURI(),
                        model = APIParser.deserializeV1(ctx, jsonObj["model"], Model::class.java),
                        timeSinceLastCheckedInMs = jsonObj["age"].asInt.secondsToMillis()
                )
            }

            @JvmStatic
            val modelDeserializer: JsonDeserializer<Model> = JsonDeserializer { json, _, ctx ->
                val jsonObj = json.asJsonObject
                // The model object carries only its type, which the context deserializes as a
                // TabloType.
                Model(
                        type = APIParser.deserializeV1(ctx, jsonObj["type"], TabloType::class.java)
                )
            }
        }
    }

    companion object {
        @JvmStatic
        val deserializer: JsonDeserializer<ASNetworkInfo> = JsonDeserializer { json, _, ctx ->
            val networkObject = json.asJsonObject["network"].asJsonObject
            ASNetworkInfo(
                    networkID = networkObject["identifier"].asString,
                    servers = networkObject["servers"].asJsonArray.map {
                        // An empty servers array yields an empty list rather than an error.
                        ctx.deserialize<Device>(it, Device::class.java)
                    }
            )
        }
    }
}
