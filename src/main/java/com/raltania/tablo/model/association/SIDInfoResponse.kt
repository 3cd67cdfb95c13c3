package com.raltania.tablo.model.association

import com.google.gson.JsonDeserializer
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.kotlin.extensions.gson.asURI
import com.raltania.tablo.model.kotlin.extensions.time.secondsToMillis
import com.raltania.tablo.model.objects.server.ServerVersion
import timber.log.Timber
import java.net.URI

/**
 * Response listing the servers known for a client network.
 */
data class SIDInfoResponse(
    val clientNetworkID: String,
    val servers: List<Server>
) {

    /**
     * The server represented by a [SIDInfoResponse].
     *
     * @property serverID The server's ID.
     */
    sealed class Server {
        /**
         * Shared by every variant so callers can identify a server without knowing its
         * authorization state.
         */
        abstract val serverID: String

        data class Authorized(
            override val serverID: String,
            val details: Details
        ) : Server()

        data class Unauthorized(
            override val serverID: String
        ) : Server()

        /**
         * The details of a server from a [SIDInfoResponse].
         *
         * @property serverName The name of the server.
         * @property serverVersion The version of the software that the server is currently running. See
         * [ServerVersion]
         * @property serverBuild The build number of the software that the server is currently running.
         * @property networkID The ID of the network the server belongs to.
         * @property localUri The local [URI] at which the server can be reached from the local network.
         * @property timeSinceLastCheckedInMs The time since the server has last checked in, in milliseconds.
         * @property remoteConnectState The current remote connection state of this server.
         */
        data class Details(
            val serverName: String,
            val serverVersion: ServerVersion,
            val serverBuild: Int,
            val networkID: String,
            val localUri: URI,
            val timeSinceLastCheckedInMs: Long,
            val remoteConnectState: RemoteConnectState
        )

        /**
         * State of availability of a server through RemoteConnect.
         */
        sealed class RemoteConnectState {
            /**
             * The server is available through RemoteConnect at [uri], with its WAMP media port.
             */
            data class Available(val uri: URI, val wampMediaPort: Int) : RemoteConnectState()

            /**
             * The server is reported as unreachable through RemoteConnect at [uri].
             */
            data class Unreachable(val uri: URI, val wampMediaPort: Int?) : RemoteConnectState()

            /**
             * RemoteConnect is not enabled for the server.
             */
            object NotEnabled : RemoteConnectState()

            /**
             * The server is currently unavailable through RemoteConnect.
             */
            object Unavailable : RemoteConnectState()
        }
    }

    /** Deserializers for the [SIDInfoResponse] and all of its related data classes. */
    companion object {
        /**
         * The deserializers are exposed as static fields so they can be registered with Gson from
         * Java code.
         */
        @JvmStatic
        val deserializer = JsonDeserializer<SIDInfoResponse> { json, _, context ->
            val jsonObj = json.asJsonObject
            // An empty "servers" array yields an empty list, while a missing "client_network" or
            // "servers" key throws.
            SIDInfoResponse(
                jsonObj["client_network"].asString,
                jsonObj["servers"].asJsonArray.map {
                    // Each element goes back through the Gson context, so serverDeserializer must
                    // be registered for Server for this to resolve the sealed type.
                    context.deserialize<Server>(it, Server::class.java)
                }
            )
        }

        @JvmStatic
        val serverDeserializer = JsonDeserializer<Server> { json, _, context ->
            val jsonObj = json.asJsonObject
            // "server_id" and "authorization" are read before branching, so both are required even
            // for unauthorized servers.
            val serverID = jsonObj["server_id"].asString
            val authState = jsonObj["authorization"].asString

            // Only "authorized" servers carry parsed details; any other value, known or not,
            // yields Unauthorized and "details" is never read.
            when (authState) {
                "authorized" -> {
                    Server.Authorized(
                        serverID,
                        APIParser.deserializeV1(context, jsonObj["details"], Server.Details::class.java)
                    )
                }
                "unauthorized" -> {
                    Server.Unauthorized(serverID)
                }
                else -> {
                    Timber.w("Unknown authorization state: $authState, defaulting to Unauthorized")
                    Server.Unauthorized(serverID)
                }
            }
        }

        @JvmStatic
        val serverDetailsDeserializer = JsonDeserializer<Server.Details> { json, _, context ->
            val jsonObj = json.asJsonObject
            Server.Details(
                jsonObj["name"].asString,
                APIParser.deserializeV1(context, jsonObj["version"], ServerVersion::class.java),
                jsonObj["build_number"].asInt,
                jsonObj["network"].asString,
                jsonObj["local_url"].asURI(),
                jsonObj["age"].asInt.secondsToMillis(),
                APIParser.deserializeV1(context, jsonObj["remote"], Server.RemoteConnectState::class.java)
            )
        }

        @JvmStatic
        val remoteConnectStateDeserializer = JsonDeserializer<Server.RemoteConnectState> { json, _, _ ->
            val jsonObj = json.asJsonObject
            // Unrecognized "availability" values become Unavailable instead of failing, so a new
            // server-side state degrades gracefully. A missing "availability" key makes
            // jsonObj["availability"] null and throws before the when runs.
            when (val availabilityStatus = jsonObj["availability"].asString) {
                "available" -> {
                    Server.RemoteConnectState.Available(
                        jsonObj["url"].asURI(),
                        jsonObj["wamp"].asJsonObject["http"].asInt
                    )
                }
                "unreachable" -> {
                    // TODO: Is this right? should wamp port be null?
                    Server.RemoteConnectState.Unreachable(jsonObj["url"].asURI(), null)
                }
                "unavailable" -> {
                    Server.RemoteConnectState.Unavailable
                }
                "not_enabled" -> {
                    Server.RemoteConnectState.NotEnabled
                }
                else -> {
                    Timber.w("Unknown availability: $availabilityStatus, defaulting to Unavailable")
                    Server.RemoteConnectState.Unavailable
                }
            }
        }
    }
}
