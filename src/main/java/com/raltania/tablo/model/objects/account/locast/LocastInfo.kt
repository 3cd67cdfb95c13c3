/*
 * Represents the Locast account state served at ResourcePath.LOCAST_INFO and builds it from JSON
 * with a Gson deserializer. The "state" string selects a State variant. For "error", the nested
 * error code is mapped onto AccountError and the account username is kept when present. Any other
 * state string throws IllegalArgumentException.
 */
package com.raltania.tablo.model.objects.account.locast

import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.objects.paths.ResourcePath
import com.raltania.tablo.model.objects.types.ResourceType

data class LocastInfo(
    val state: State
) : ResourceType {

    sealed class State {
        object LoginRequired : State()
        /**
         * Built only from a "ready" payload, whose account object and username are read without
         * null checks.
         */
        data class Ready(val username: String) : State()
        data class AccountInvalid(val username: String?, val error: AccountError) : State()
    }

    /**
     * Codes are matched to constants by explicit string branches in the deserializer, so a new
     * constant needs its own branch there.
     */
    enum class AccountError {
        DMA_SERVICE_UNAVAILABLE,
        GUIDE_NOT_SUBSCRIBED,
        LOCAST_FEATURE_DISABLED,
        AUTHENTICATION_FAILED,
        LOCAST_UNREACHABLE,
        INTERNAL_ERROR,
        UNKNOWN_ERROR
    }

    override fun getPath(): ResourcePath = ResourcePath.LOCAST_INFO

    companion object {

        @JvmStatic
        val deserializer = JsonDeserializer<LocastInfo> { json, _, context ->
            val jsonObj = json.asJsonObject
            val state = when (val state = jsonObj["state"].asString) {
                "login_required" -> State.LoginRequired
                "ready" -> State.Ready(jsonObj["account"].asJsonObject["username"].asString)
                "error" -> {
                    // The account object is treated as optional in error states.
                    val account = APIParser.deserializeOptional(context, jsonObj["account"], JsonObject::class.java).orNull()
                    // Null when the account is absent, so AccountInvalid can carry no username.
                    val username = account?.let { it["username"].asString }
                    val code = jsonObj["error"].asJsonObject["code"].asString
                    // Example: code "locast_unreachable" without an account gives
                    // AccountInvalid(null, LOCAST_UNREACHABLE); any unlisted code gives
                    // UNKNOWN_ERROR instead of failing.
                    State.AccountInvalid(username, when (code) {
                        "dma_service_unavailable" -> AccountError.DMA_SERVICE_UNAVAILABLE
                        "guide_not_subscribed" -> AccountError.GUIDE_NOT_SUBSCRIBED
                        "locast_feature_disabled" -> AccountError.LOCAST_FEATURE_DISABLED
                        "internal_error" -> AccountError.INTERNAL_ERROR
                        "locast_unreachable" -> AccountError.LOCAST_UNREACHABLE
                        "authentication_failed" -> AccountError.AUTHENTICATION_FAILED
                        else -> AccountError.UNKNOWN_ERROR
                    })
                }
                else -> throw IllegalArgumentException("Unknown locast info state: $state")
            }
            LocastInfo(state)
        }
    }
}
