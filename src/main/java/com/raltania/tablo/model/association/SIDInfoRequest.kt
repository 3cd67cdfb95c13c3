/*
 * Describes a request for several servers plus optional option names. Each Server serializes to
 * its sid, its date and a signature of both made with its device key. The request serializer
 * passes the server list to the Gson context, so the Server serializer must be registered there
 * for that form to be used.
 */
package com.raltania.tablo.model.association

import com.google.gson.JsonSerializer
import com.raltania.tablo.model.api.auth.hmacMD5
import java.util.Date

data class SIDInfoRequest(
    val servers: List<Server>,
    val options: List<Option>,
) {
    data class Server @JvmOverloads constructor(
        val serverID: String,
        val deviceKey: String,
        val date: Date = Date(),
    ) {
        companion object {
            @JvmStatic
            val serializer = JsonSerializer<Server> { server, _, context ->
                val dateString = context.serialize(server.date).asString

                // Signs "<sid>/<date>" with the device key
                val signature = "${server.serverID}/${dateString}".hmacMD5(
                    key = server.deviceKey,
                )

                context.serialize(
                    mapOf(
                        "sid" to server.serverID,
                        "date" to dateString,
                        "signature" to signature,
                    )
                )
            }
        }
    }

    data class Option(
        val option: String
    )

    companion object {
        val OPTION_IOS_IPV6_MANGLE = Option("ios_ipv6_mangle")

        val options = listOf(OPTION_IOS_IPV6_MANGLE)

        @JvmStatic
        val serializer = JsonSerializer<SIDInfoRequest> { request, _, context ->
            mutableMapOf(
                "servers" to context.serialize(request.servers)
            ).also { requestJson ->
                if (request.options.isNotEmpty()) {
                    requestJson["options"] = context.serialize(request.options.map { it.option })
                }
            }.let { context.serialize(it) }
        }
    }
}
