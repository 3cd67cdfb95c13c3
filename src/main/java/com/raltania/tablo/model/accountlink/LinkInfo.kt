/*
 * Holds the state of a link request: its id, PIN, whether linking has finished, when it expires,
 * the URL to act on, and the shortest wait between refreshes. The deserializer converts "refresh"
 * from seconds to milliseconds and hands "expires" to APIParser.deserializeV1 with the Gson
 * context.
 */
package com.raltania.tablo.model.accountlink

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.dates.DateUtil
import com.raltania.tablo.model.kotlin.extensions.gson.asURI
import com.raltania.tablo.model.kotlin.extensions.gson.secondsToMillis
import java.net.URI
import java.util.Date

data class LinkInfo(
    val id: String,
    val pin: String,
    val minRefreshIntervalMs: Long,
    val linked: Boolean,
    val expiryDate: Date,
    val actionUrl: URI
) {
    /**
     * The comparison is strict, so an interval of exactly zero still counts as not expired.
     */
    fun isExpired() = DateUtil.intervalSinceNow(expiryDate) > 0L

    companion object {
        @JvmStatic
        val deserializer = JsonDeserializer<LinkInfo> { json: JsonElement, _, context: JsonDeserializationContext? ->
            json.asJsonObject.run {
                // Arguments are positional, so their order must stay id, pin, refresh, linked,
                // expires, url to match the constructor.
                LinkInfo(
                    get("id").asString,
                    get("pin").asString,
                    get("refresh").secondsToMillis(),
                    get("linked").asBoolean,
                    APIParser.deserializeV1(context, get("expires"), Date::class.java),
                    get("url").asURI()
                )
            }
        }
    }
}
