/*
 * Models an internet service provider's name, account URLs and optional icon and logo image URIs,
 * built from a Gson JSON object by a custom deserializer. The deserializer reads snake_case keys.
 * The name, password_reset_url and signup_url keys are read directly with no fallback. Each image
 * key goes through optUri, so an absent key becomes a null property.
 */
package com.raltania.tablo.model.accountlink

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.raltania.tablo.model.kotlin.extensions.gson.asURI
import java.net.URI

data class ISPInfo(
    val name: String,
    val passwordResetUrl: URI,
    val signupUrl: URI,
    val iconDarkLarge: URI?,
    val iconDarkNormal: URI?,
    val iconLightLarge: URI?,
    val iconLightNormal: URI?,
    val logoDarkLarge: URI?,
    val logoDarkMedium: URI?,
    val logoDarkSmall: URI?,
    val logoLightLarge: URI?,
    val logoLightMedium: URI?,
    val logoLightSmall: URI?
) {
    companion object {
        @JvmStatic
        val deserializer = JsonDeserializer<ISPInfo> { json: JsonElement, _, context: JsonDeserializationContext? ->
            json.asJsonObject.run {
                ISPInfo(
                    name = get("name").asString,
                    passwordResetUrl = get("password_reset_url").asURI(),
                    signupUrl = get("signup_url").asURI(),
                    iconDarkLarge = optUri("icon_dark_large"),
                    iconDarkNormal = optUri("icon_dark_normal"),
                    iconLightLarge = optUri("icon_light_large"),
                    iconLightNormal = optUri("icon_light_normal"),
                    logoDarkLarge = optUri("logo_dark_large"),
                    logoDarkMedium = optUri("logo_dark_medium"),
                    logoDarkSmall = optUri("logo_dark_small"),
                    logoLightLarge = optUri("logo_light_large"),
                    logoLightMedium = optUri("logo_light_medium"),
                    logoLightSmall = optUri("logo_light_small")
                )
            }
        }

        /**
         * Yields null only when the key is absent; a present key is passed to asURI whatever its
         * value holds.
         */
        private fun JsonObject.optUri(key: String) = has(key).let { if (it) get(key).asURI() else null }
    }
}
