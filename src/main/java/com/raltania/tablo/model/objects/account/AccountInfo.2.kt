package com.raltania.tablo.model.objects.account

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.raltania.tablo.model.api.APIParser
import timber.log.Timber
import java.util.Date

internal val ACCOUNT_INFO_DESERIALIZER = JsonDeserializer<AccountInfo> { json, _, context ->
    val json = json.asJsonObject
    // A "subscriptions" key selects the current response shape; without it the body is parsed as
    // AccountServiceInfo and converted.
    if (json.has("subscriptions")) {
        val registration = json["registration"]
        val registrationInfo =
            APIParser.deserializeV1(context, registration, AccountInfo.RegistrationInfo::class.java)
        val subscriptionsJsonArray = json["subscriptions"].asJsonArray
        // Unknown kinds fall back to a generic service; ones that fail to parse are skipped.
        val subscriptions = subscriptionsJsonArray.mapNotNull { sub ->
            val subscription = sub.asJsonObject
            // A missing or non-string "kind" throws here, outside the try, so it fails the whole
            // AccountInfo parse rather than skipping one entry.
            when (val kind = subscription["kind"].asString) {
                "cloud_dvr" -> APIParser.deserializeV1(
                    context, subscription, AccountInfo.Subscription.CloudDVR::class.java
                )
                "guide" -> APIParser.deserializeV1(
                    context, subscription, AccountInfo.Subscription.Guide::class.java
                )
                "comskip" -> APIParser.deserializeV1(
                    context, subscription, AccountInfo.Subscription.PremiumServices::class.java
                )
                else -> try {
                    Timber.d("Unknown Account Subscription kind: '$kind'")
                    APIParser.deserializeV1(context, subscription, AccountInfo.Subscription.GenericService::class.java)
                } catch (ex: Throwable) {
                    null
                }
            }
        }
        AccountInfo(registrationInfo, subscriptions)
    } else {
        val accountInfo = APIParser.deserializeV1(context, json, AccountServiceInfo::class.java)
        AccountInfo.fromAccountServiceInfo(accountInfo)
    }
}

internal val PREMIUM_SERVICES_SUBSCRIPTION_DESERIALIZER =
    JsonDeserializer<AccountInfo.Subscription.PremiumServices> { json, _, context ->
        val json = json.asJsonObject
        val properties = context.parseSubscriptionProperties(
            subscription = json,
            titleWhenAbsent = AccountInfo.Subscription.PremiumServices.DEFAULT_TITLE,
            descriptionWhenAbsent = "Additional features to enhance your Over-the-Air viewing experience."
        )

        // "actions" and "warnings" are required arrays here; a missing key fails before the object
        // is built, while unknown ids inside them are only dropped.
        val actions = context.parseActions<AccountInfo.Subscription.PremiumServices.Actions>(json["actions"].asJsonArray)
        val warnings = context.parseWarnings<AccountInfo.Subscription.PremiumServices.Warnings>(json["warnings"].asJsonArray)
        AccountInfo.Subscription.PremiumServices(
            title = properties.title,
            subscribeLink = properties.subtitle,
            description = properties.description,
            state = properties.state,
            actions = actions,
            warnings = warnings
        )
    }

internal val GUIDE_SUBSCRIPTION_DESERIALIZER =
    JsonDeserializer<AccountInfo.Subscription.Guide> { json, _, context ->
        val json = json.asJsonObject
        val properties = context.parseSubscriptionProperties(
            subscription = json,
            titleWhenAbsent = "Guide Data Service",
            descriptionWhenAbsent = """
                Includes rich TV guide data, one-touch-series recording, and other advanced features.
            """.trimIndent()
        )

        val actions = context.parseActions<AccountInfo.Subscription.Guide.Actions>(json["actions"].asJsonArray)
        val warnings = context.parseWarnings<AccountInfo.Subscription.Guide.Warnings>(json["warnings"].asJsonArray)
        AccountInfo.Subscription.Guide(
            title = properties.title,
            subscribeLink = properties.subtitle,
            description = properties.description,
            state = properties.state,
            actions = actions,
            warnings = warnings
        )
    }

internal val CLOUD_DVR_SUBSCRIPTION_DESERIALIZER =
    JsonDeserializer<AccountInfo.Subscription.CloudDVR> { json, _, context ->
        val json = json.asJsonObject
        val properties = context.parseSubscriptionProperties(
            subscription = json,
            titleWhenAbsent = "Cloud DVR Service",
            descriptionWhenAbsent = """
                Save and play back recordings via cloud-based storage.
            """.trimIndent()
        )

        val actions = context.parseActions<AccountInfo.Subscription.CloudDVR.Actions>(json["actions"].asJsonArray)
        val warnings = context.parseWarnings<AccountInfo.Subscription.CloudDVR.Warnings>(json["warnings"].asJsonArray)
        AccountInfo.Subscription.CloudDVR(
            title = properties.title,
            subscribeLink = properties.subtitle,
            description = properties.description,
            state = properties.state,
            actions = actions,
            warnings = warnings
        )
    }

internal val GENERIC_SERVICE_SUBSCRIPTION_DESERIALIZER =
    JsonDeserializer<AccountInfo.Subscription.GenericService> { json, _, context ->
        val json = json.asJsonObject
        val properties = context.parseSubscriptionProperties(
            subscription = json,
            titleWhenAbsent = "",
            descriptionWhenAbsent = ""
        )

        val identifier = AccountInfo.Subscription.Identifier(json["kind"].asString)
        // Generic services have no built-in title, so an absent or blank title is rejected; the
        // resulting exception is caught by the fallback branch, which drops the entry.
        require(properties.title.isNotBlank()) {
            "Failed to parse generic service '$identifier'; 'title' field is not valid for display: '${properties.title}'. '$json'"
        }

        AccountInfo.Subscription.GenericService(
            identifier = AccountInfo.Subscription.Identifier(json["kind"].asString),
            title = properties.title,
            subscribeLink = properties.subtitle,
            description = properties.description,
            state = properties.state
        )
    }

internal val STATE_DESERIALIZER =
    JsonDeserializer<AccountInfo.Subscription.State> { json, _, context ->
        val json = json.asJsonObject
        val state = json["state"].asString
        // Only active, trial, grace and available carry the expiry; an absent expires yields null
        // rather than an error.
        val expires = APIParser.deserializeOptional(context, json["expires"], Date::class.java).orNull()

        when (state) {
            "active" -> AccountInfo.Subscription.State.Active(expires)
            "unavailable" -> AccountInfo.Subscription.State.Unavailable
            "expired" -> AccountInfo.Subscription.State.Expired
            "pending" -> AccountInfo.Subscription.State.Pending
            "trial" -> AccountInfo.Subscription.State.Trial(expires)
            "grace" -> AccountInfo.Subscription.State.Grace(expires)
            "available" -> AccountInfo.Subscription.State.Available(expires)
            else -> throw IllegalArgumentException("Unknown AccountInfo.Subscription.State: '$state'")
        }
    }

/**
 * Title, subtitle and description fall back to the given defaults only when the key is absent; a
 * present JSON null or non-string value throws.
 */
private fun JsonDeserializationContext.parseSubscriptionProperties(
    subscription: JsonObject,
    titleWhenAbsent: String,
    subtitleWhenAbsent: String = "",
    descriptionWhenAbsent: String = ""
): GenericProperties {
    val kind = subscription["kind"].asString
    val title = when {
        subscription.has("title") -> subscription["title"].asString
        else -> titleWhenAbsent
    }
    val subtitle = when {
        subscription.has("subtitle") -> subscription["subtitle"].asString
        else -> subtitleWhenAbsent
    }
    val description = when {
        subscription.has("description") -> subscription["description"].asString
        else -> descriptionWhenAbsent
    }
    // State is read from the same subscription object, so "state" and "expires" sit alongside the
    // other subscription fields.
    val state = APIParser.deserializeV1(this, subscription, AccountInfo.Subscription.State::class.java)

    return GenericProperties(
        kind = kind,
        title = title,
        subtitle = subtitle,
        description = description,
        state = state
    )
}

/**
 * The reified overload lets callers name the enum type once; enumValues() is resolved at the call
 * site.
 */
private inline fun <reified E> JsonDeserializationContext.parseActions(actions: JsonArray): List<E>
        where E : Enum<E>,
              E : AccountInfo.Subscription.Action =
    parseActions(
        actions = actions,
        valuesFun = { enumValues() }
    )

// Ids that match no known enum value are dropped.
private fun <E> JsonDeserializationContext.parseActions(
    actions: JsonArray,
    valuesFun: () -> Array<E>
): List<E>
        where E : Enum<E>,
              E : AccountInfo.Subscription.Action {
    // Both are lazy, so the enum values are only read when a non-empty array reaches the filter or
    // lookup; the filter is redundant with mapNotNull but keeps the same result.
    val ids by lazy { valuesFun().map { it.id } }
    val lookup by lazy { valuesFun().associateBy { it.id } }
    // Input order is preserved and duplicate ids yield duplicate entries.
    return actions
        .map { action ->
            deserialize<String>(action, String::class.java)
        }
        .filter { id ->
            id in ids
        }
        .mapNotNull { id ->
            lookup[id]
        }
}

private inline fun <reified E> JsonDeserializationContext.parseWarnings(warnings: JsonArray): List<E>
        where E : Enum<E>,
              E : AccountInfo.Subscription.Warning =
    parseWarnings(
        warnings = warnings,
        valuesFun = { enumValues() }
    )

// Ids that match no known enum value are dropped.
private fun <E> JsonDeserializationContext.parseWarnings(
    warnings: JsonArray,
    valuesFun: () -> Array<E>
): List<E>
        where E : Enum<E>,
              E : AccountInfo.Subscription.Warning {
    // Same lazy lookup as for actions; an empty warnings array never touches the enum values.
    val ids by lazy { valuesFun().map { it.id } }
    val lookup by lazy { valuesFun().associateBy { it.id } }
    return warnings
        .map { warning ->
            deserialize<String>(warning, String::class.java)
        }
        .filter { id ->
            id in ids
        }
        .mapNotNull { id ->
            lookup[id]
        }
}
