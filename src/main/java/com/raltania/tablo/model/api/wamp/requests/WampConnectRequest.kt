/*
 * Models three ways a client can open a WAMP session and turns each into a JSON payload: as a
 * guest with a local token, as a known client with a local token, or as a known client with a
 * signature. Each subclass holds the client's identity fields plus its credential. Its companion
 * serializer flattens these into one map with fixed keys, a guest flag and a constant
 * smartSyncVersion of 1.
 */
package com.raltania.tablo.model.api.wamp.requests

import com.google.gson.JsonSerializer
import com.raltania.tablo.model.api.wamp.WampClient
import com.raltania.tablo.model.association.IPToken

/**
 * Being sealed, Guest, Local and Remote are the only request kinds, so a when over a
 * WampConnectRequest can be exhaustive.
 */
sealed class WampConnectRequest {
    data class Guest(
        val localToken: IPToken,
        val clientType: String,
        val clientVersion: String,
        val clientBuild: Int,
        val deviceName: String? = null
    ) : WampConnectRequest() {
        /**
         * Copies clientType, clientVersion, clientBuild and deviceName from the ClientInfo, in
         * that order, into the primary constructor.
         */
        constructor(localToken: IPToken, clientInfo: WampClient.ClientInfo) :
                this(localToken, clientInfo.clientType, clientInfo.clientVersion, clientInfo.clientBuild, clientInfo.deviceName)

        companion object {
            // Key names come from this map, not from property names, so renaming a property leaves
            // the JSON unchanged; the IPToken is split into localToken and localTokenDate, and no
            // clientID is sent.
            @JvmStatic
            val serializer = JsonSerializer<Guest> { src, _, context ->
                context.serialize(mapOf(
                        "clientType" to src.clientType,
                        "clientVersion" to src.clientVersion,
                        "clientBuild" to src.clientBuild,
                        "deviceName" to src.deviceName,
                        "guest" to true,
                        "localToken" to src.localToken.token,
                        "localTokenDate" to src.localToken.date,
                        "smartSyncVersion" to 1))
            }
        }
    }

    data class Local(
        val clientID: String,
        val localToken: IPToken,
        val clientType: String,
        val clientVersion: String,
        val clientBuild: Int,
        val deviceName: String? = null
    ) : WampConnectRequest() {
        constructor(clientID: String, localToken: IPToken, clientInfo: WampClient.ClientInfo) :
                this(clientID, localToken, clientInfo.clientType, clientInfo.clientVersion, clientInfo.clientBuild, clientInfo.deviceName)

        companion object {
            // Same payload as Guest's, plus clientID, with guest set to false.
            @JvmStatic
            val serializer = JsonSerializer<Local> { src, _, context ->
                context.serialize(mapOf(
                        "clientID" to src.clientID,
                        "clientType" to src.clientType,
                        "clientVersion" to src.clientVersion,
                        "clientBuild" to src.clientBuild,
                        "deviceName" to src.deviceName,
                        "guest" to false,
                        "localToken" to src.localToken.token,
                        "localTokenDate" to src.localToken.date,
                        "smartSyncVersion" to 1))
            }
        }
    }

    data class Remote(
        val clientID: String,
        val signature: String,
        val clientType: String,
        val clientVersion: String,
        val clientBuild: Int,
        val deviceName: String? = null
    ) : WampConnectRequest() {
        constructor(clientID: String, signature: String, clientInfo: WampClient.ClientInfo) :
                this(clientID, signature, clientInfo.clientType, clientInfo.clientVersion, clientInfo.clientBuild, clientInfo.deviceName)

        companion object {
            // Sends the signature in place of any local token fields; guest is false, as for
            // Local.
            @JvmStatic
            val serializer = JsonSerializer<Remote> { src, _, context ->
                context.serialize(mapOf(
                        "clientID" to src.clientID,
                        "signature" to src.signature,
                        "clientType" to src.clientType,
                        "clientVersion" to src.clientVersion,
                        "clientBuild" to src.clientBuild,
                        "deviceName" to src.deviceName,
                        "guest" to false,
                        "smartSyncVersion" to 1))
            }
        }
    }
}
