/*
 * Models an account as its registration details plus a list of subscriptions, and builds it from
 * either of two JSON shapes with Gson. ACCOUNT_INFO_DESERIALIZER checks for a "subscriptions" key.
 * If it is there, each entry is sent by its "kind" to a typed subscription deserializer. If not,
 * the whole object is read as AccountServiceInfo and converted by fromAccountServiceInfo, which
 * works out Guide and CloudDVR states from that object's flags. The typed deserializers share
 * parseSubscriptionProperties for display text and state, and parseActions/parseWarnings for
 * turning id strings into enum constants.
 */
package com.raltania.tablo.model.objects.account

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.objects.account.offers.SubscriptionOffer
import com.raltania.tablo.model.objects.account.services.CloudDVRServiceInfo
import com.raltania.tablo.model.objects.paths.ResourcePath
import com.raltania.tablo.model.objects.types.ResourceType
import java.lang.reflect.Type
import java.net.URI
import java.util.Date
import timber.log.Timber

/**
 * The getters at the bottom of the class search the subscriptions list by subtype, so the order of
 * the list only matters when two entries have the same subtype.
 */
data class AccountInfo(val registrationInfo: RegistrationInfo, val subscriptions: List<Subscription>) : ResourceType {

    companion object {
        @JvmStatic
        val deserializer: JsonDeserializer<AccountInfo> = ACCOUNT_INFO_DESERIALIZER

        /**
         * Creates a new [AccountInfo] from [AccountServiceInfo].
         */
        @JvmStatic
        fun fromAccountServiceInfo(info: AccountServiceInfo): AccountInfo {
            // URI.create throws IllegalArgumentException for a malformed url, and that exception
            // aborts the whole conversion.
            val registrationIdentifier: String = info.registrationInfo.identifier
            val registrationUri: URI = URI.create(info.registrationInfo.url)
            val registrationInfo = RegistrationInfo(registrationIdentifier, registrationUri)
            // Guide is always first. CloudDVR is added only when its builder returns non-null, so
            // this list has one or two entries.
            val subscriptions = listOfNotNull(
                    guideSubscriptionFromServiceInfo(info),
                    cloudDVRSubscriptionFromServiceInfo(info)
            )
            return AccountInfo(registrationInfo, subscriptions)
        }

        private fun guideSubscriptionFromServiceInfo(info: AccountServiceInfo): Subscription.Guide {
            // Subscribed becomes Active with no expiry date, and Trial takes the trial period's
            // end date as its expiry. Any other state makes error() throw IllegalStateException.
            val state: Subscription.State = when (val state = info.subscriptionState) {
                is AccountServiceInfo.State.Pending -> Subscription.State.Pending
                is AccountServiceInfo.State.Subscribed -> Subscription.State.Active()
                is AccountServiceInfo.State.Trial -> Subscription.State.Trial(state.trialPeriod.endDate)
                is AccountServiceInfo.State.Expired -> Subscription.State.Expired
                else -> error("Failed to extract Guide Subscription from AccountServiceInfo. Unknown AccountServiceInfo.State: $state")
            }

            // A Guide built from AccountServiceInfo always uses the default text and has no
            // actions or warnings.
            return Subscription.Guide(
                    Subscription.Guide.DEFAULT_TITLE,
                    Subscription.Guide.DEFAULT_SUBTITLE,
                    Subscription.Guide.DEFAULT_DESCRIPTION,
                    state,
                    listOf(),
                    listOf()
            )
        }

        private fun cloudDVRSubscriptionFromServiceInfo(info: AccountServiceInfo): Subscription.CloudDVR? {
            // Returns null, so the list gets no CloudDVR entry, when the account has no CloudDVR
            // service or that service has no details.
            val cloudDVRServiceInfo: CloudDVRServiceInfo = info.getAccountService(CloudDVRServiceInfo::class.java).orNull()
                    ?: return null

            val details: CloudDVRServiceInfo.Details = cloudDVRServiceInfo.details.orNull()
                    ?: return null

            val isSelected = cloudDVRServiceInfo.isSelected
            val isActive = cloudDVRServiceInfo.isActive

            val offeredOption: SubscriptionOffer? = info.offeredOption.orNull()

            // Maps each action id to its enum constant, for example "start_cloud_dvr_trial" to
            // StartCloudDVRTrial. The map is built on first access and reused after that.
            val actionsByIdentifier: Map<String, Subscription.CloudDVR.Actions> by lazy {
                val actionsMap = mutableMapOf<String, Subscription.CloudDVR.Actions>()
                Subscription.CloudDVR.Actions.values().forEach { action -> actionsMap[action.id] = action }
                actionsMap
            }

            // There is at most one offered option, so actions has zero or one entry. The offer's
            // getJson string is looked up in the map, and a string that matches no action id gives
            // an empty list.
            val actions = listOfNotNull(offeredOption)
                    .map(SubscriptionOffer::getJson)
                    .map(actionsByIdentifier::get)
                    .filterNotNull()

            // Hard-drive disconnect is the only warning this path can produce; ExpiresSoon comes
            // only from the JSON deserializer.
            val warnings = when {
                details.requiresHardDriveDisconnect() -> listOf(Subscription.CloudDVR.Warnings.RequiresHardDriveDisconnect)
                else -> emptyList()
            }

            // The CloudDVR state depends on the account state and on the service's isActive and
            // isSelected flags. For example, Subscribed with isActive false and isSelected true
            // gives Pending. Trial with isActive false and isSelected false gives Available with
            // no expiry date. Expired ignores both flags.
            val state: Subscription.State = when (val state = info.subscriptionState) {
                is AccountServiceInfo.State.Pending -> {
                    // A pending account with an offer present shows CloudDVR as Available; without
                    // an offer it stays Pending.
                    if (info.offeredOption.isPresent)
                        Subscription.State.Available()
                    else
                        Subscription.State.Pending
                }
                is AccountServiceInfo.State.Subscribed -> {
                    // isActive is checked before isSelected, so a service that is both active and
                    // selected becomes Active.
                    when {
                        isActive -> Subscription.State.Active()
                        isSelected -> Subscription.State.Pending
                        else -> Subscription.State.Available()
                    }
                }
                is AccountServiceInfo.State.Trial -> {
                    // Only an active service carries the trial end date. A selected service that
                    // is not active is Pending, and one that is not selected is Available.
                    when {
                        isActive -> Subscription.State.Trial(state.trialPeriod.endDate)
                        !isSelected -> Subscription.State.Available()
                        else -> Subscription.State.Pending
                    }
                }
                is AccountServiceInfo.State.Expired -> Subscription.State.Expired
                else -> error("Failed to extract CloudDVR Subscription from AccountServiceInfo. Unknown AccountServiceInfo.State: $state")
            }

            return Subscription.CloudDVR(
                    Subscription.CloudDVR.DEFAULT_TITLE,
                    Subscription.CloudDVR.DEFAULT_SUBTITLE,
                    Subscription.CloudDVR.DEFAULT_DESCRIPTION,
                    state,
                    actions,
                    warnings
            )
        }
    }

    /**
     * Both the legacy conversion and the JSON deserializer below produce this type.
     */
    data class RegistrationInfo(val registrationIdentifier: String,
                                val registrationUri: URI) {
        companion object {
            @JvmStatic
            val deserializer = JsonDeserializer { json: JsonElement, _: Type, _: JsonDeserializationContext ->
                with(json.asJsonObject) {
                    // Both "identifier" and "url" must be present. A missing key returns null, and
                    // calling asString on it throws.
                    val registrationIdentifier = get("identifier").asString
                    val registrationUrl = get("url").asString
                    val registrationUri = URI.create(registrationUrl)
                    RegistrationInfo(registrationIdentifier, registrationUri)
                }
            }
        }
    }

    /**
     * Every subscription has an identifier, display text, a state, and lists of typed actions and
     * warnings. The accessors on AccountInfo select subscriptions by subclass.
     */
    sealed class Subscription(open val identifier: Identifier) {
        /**
         * Typed subclasses pass their DEFAULT_KIND here, so identifier.id equals the "kind" string
         * their JSON is dispatched on.
         */
        private constructor(identifier: String) : this(Identifier(identifier))

        data class Identifier(val id: String)

        interface Action {
            val id: String
            val kind: String
        }

        interface Warning {
            val id: String
        }

        abstract val title: String
        abstract val subtitle: String
        abstract val description: String
        abstract val state: State
        abstract val actions: List<Action>
        abstract val warnings: List<Warning>

        /**
         * Holds any subscription kind that has no typed class. Its identifier comes from the JSON
         * kind, and actions and warnings stay empty because its deserializer never reads them.
         */
        data class GenericService internal constructor(override val identifier: Identifier,
                                                       override val title: String,
                                                       override val subtitle: String,
                                                       override val description: String,
                                                       override val state: State,
                                                       override val actions: List<Action> = emptyList(),
                                                       override val warnings: List<Warning> = emptyList()) : Subscription(identifier) {
            companion object {
                @JvmStatic
                val deserializer: JsonDeserializer<GenericService> = GENERIC_SERVICE_SUBSCRIPTION_DESERIALIZER
            }
        }

        data class PremiumServices internal constructor(override val title: String,
                                                          override val subtitle: String,
                                                          override val description: String,
                                                          override val state: State,
                                                          override val actions: List<Actions>,
                                                          override val warnings: List<Warnings>) : Subscription(DEFAULT_KIND) {

            companion object {
                @JvmField
                val DEFAULT_TITLE = "Premium Service"
                const val DEFAULT_SUBTITLE = ""
                const val DEFAULT_DESCRIPTION = "Additional features to enhance your Over-the-Air viewing experience."

                const val DEFAULT_KIND = "comskip"

                @JvmStatic
                val deserializer: JsonDeserializer<PremiumServices> = PREMIUM_SERVICES_SUBSCRIPTION_DESERIALIZER
            }

            enum class Actions constructor(override val id: String,
                                           override val kind: String = DEFAULT_KIND) : Action

            enum class Warnings(override val id: String) : Warning
        }

        data class CloudDVR internal constructor(override val title: String,
                                                 override val subtitle: String,
                                                 override val description: String,
                                                 override val state: State,
                                                 override val actions: List<Actions>,
                                                 override val warnings: List<Warnings>) : Subscription(DEFAULT_KIND) {

            companion object {
                const val DEFAULT_TITLE = "Cloud DVR Service"
                const val DEFAULT_SUBTITLE = ""
                const val DEFAULT_DESCRIPTION = "Save and play back recordings via cloud-based storage."

                const val DEFAULT_KIND = "cloud_dvr"

                @JvmStatic
                val deserializer: JsonDeserializer<CloudDVR> = CLOUD_DVR_SUBSCRIPTION_DESERIALIZER
            }

            /**
             * These ids are the strings matched in the JSON "actions" array and in the legacy
             * offer lookup.
             */
            enum class Actions(override val id: String, override val kind: String = DEFAULT_KIND) : Action {
                StartCloudDVRTrial("start_cloud_dvr_trial"),
                StartCloudDVRAndGuideTrial("start_guide_data_cloud_dvr_trial")
            }

            enum class Warnings(override val id: String) : Warning {
                ExpiresSoon("expires_soon"),
                RequiresHardDriveDisconnect("requires_harddrive_disconnect")
            }
        }

        data class Guide internal constructor(override val title: String,
                                              override val subtitle: String,
                                              override val description: String,
                                              override val state: State,
                                              override val actions: List<Actions>,
                                              override val warnings: List<Warnings>) : Subscription(DEFAULT_KIND) {
            companion object {
                const val DEFAULT_TITLE = "Guide Data Service"
                const val DEFAULT_SUBTITLE = ""
                const val DEFAULT_DESCRIPTION = "Includes rich TV guide data, one-touch-series recording, and other advanced features."

                const val DEFAULT_KIND = "guide"

                @JvmStatic
                val deserializer: JsonDeserializer<Guide> = GUIDE_SUBSCRIPTION_DESERIALIZER
            }

            enum class Actions constructor(override val id: String,
                                           override val kind: String = DEFAULT_KIND) : Action

            enum class Warnings(override val id: String) : Warning {
                ExpiresSoon("expires_soon")
            }
        }

        /**
         * States can be compared through isAtLeast, which uses the rank fixed by the ordering list
         * in the companion.
         */
        sealed class State {
            val isActive: Boolean get() = (this is Active)
            val isActiveOrTrial: Boolean get() = ((this is Active) || (this is Trial))
            val isGrace: Boolean get() = (this is Grace)
            val isUnavailable: Boolean get() = (this is Unavailable)

            // Compares positions in the ordering list; a class missing from the list ranks lowest.
            fun <T : State> isAtLeast(state: Class<T>): Boolean {
                // For example, Trial.isAtLeast(Active::class.java) compares 4 >= 3 and returns
                // true, while Pending.isAtLeast(Available::class.java) compares 0 >= 2 and returns
                // false. Expired has the highest index, so it is at least every listed state.
                val otherIndex = ordering.indexOf(state)
                val thisIndex = ordering.indexOf(this::class.java)
                return (thisIndex >= otherIndex)
            }

            object Pending : State()
            object Unavailable : State()
            data class Available constructor(val expiryDate: Date? = null) : State()
            data class Active constructor(val expiryDate: Date? = null) : State()
            data class Trial constructor(val expiryDate: Date? = null) : State()
            data class Grace constructor(val expiryDate: Date? = null) : State()
            object Expired : State()

            companion object {
                @JvmStatic
                val deserializer: JsonDeserializer<State> = STATE_DESERIALIZER

                /**
                 * The position in this list is the rank isAtLeast uses, so reordering it changes
                 * every comparison.
                 */
                private val ordering = listOf(
                        Pending::class.java,
                        Unavailable::class.java,
                        Available::class.java,
                        Active::class.java,
                        Trial::class.java,
                        Grace::class.java,
                        Expired::class.java
                )
            }
        }
    }

    override fun getPath(): ResourcePath = ResourcePath.ACCOUNT_INFO

    /**
     * Requires a Guide entry; with none, find returns null and the cast throws. The legacy path
     * always adds one, but the subscriptions path has one only if the JSON has a "guide" entry.
     */
    val guideSubscription: Subscription.Guide get() = subscriptions.find { (it is Subscription.Guide) } as Subscription.Guide
    /**
     * Returns the first CloudDVR entry, or null when there is none.
     */
    val cloudDVRSubscription: Subscription.CloudDVR? get() = subscriptions.filterIsInstance<Subscription.CloudDVR>().firstOrNull()
    val premiumServicesSubscription: Subscription.PremiumServices? get() = subscriptions.filterIsInstance<Subscription.PremiumServices>().firstOrNull()
}

/**
 * Accepts both account JSON shapes and always returns an AccountInfo, or throws.
 */
internal val ACCOUNT_INFO_DESERIALIZER = JsonDeserializer<AccountInfo> { json, _, context ->
    val json = json.asJsonObject
    // Having the "subscriptions" key selects the typed format, in which "registration" must also
    // be present.
    if (json.has("subscriptions")) {
        val registration = json["registration"]
        val registrationInfo =
            APIParser.deserializeV1(context, registration, AccountInfo.RegistrationInfo::class.java)
        val subscriptionsJsonArray = json["subscriptions"].asJsonArray
        // Unknown kinds fall back to a generic service; ones that fail to parse are skipped.
        val subscriptions = subscriptionsJsonArray.mapNotNull { sub ->
            val subscription = sub.asJsonObject
            // Every entry needs a string "kind". Known kinds are not inside the try, so a failure
            // such as an unknown state string makes the whole AccountInfo fail.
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
                    // Only this branch catches failures. A generic entry with a blank title, or
                    // any other error here, gives null, and mapNotNull drops that entry.
                    Timber.d("Unknown Account Subscription kind: '$kind'")
                    APIParser.deserializeV1(context, subscription, AccountInfo.Subscription.GenericService::class.java)
                } catch (ex: Throwable) {
                    null
                }
            }
        }
        AccountInfo(registrationInfo, subscriptions)
    } else {
        // Without "subscriptions", the object is read as AccountServiceInfo and goes through the
        // same conversion that fromAccountServiceInfo gives callers.
        val accountInfo = APIParser.deserializeV1(context, json, AccountServiceInfo::class.java)
        AccountInfo.fromAccountServiceInfo(accountInfo)
    }
}

internal val PREMIUM_SERVICES_SUBSCRIPTION_DESERIALIZER =
    JsonDeserializer<AccountInfo.Subscription.PremiumServices> { json, _, context ->
        val json = json.asJsonObject
        // A title or description found in the JSON replaces these fallbacks, and the subtitle
        // falls back to an empty string.
        val properties = context.parseSubscriptionProperties(
            subscription = json,
            titleWhenAbsent = AccountInfo.Subscription.PremiumServices.DEFAULT_TITLE,
            descriptionWhenAbsent = "Additional features to enhance your Over-the-Air viewing experience."
        )

        // Both "actions" and "warnings" must be present as arrays. A missing key makes asJsonArray
        // run on null and throw.
        val actions = context.parseActions<AccountInfo.Subscription.PremiumServices.Actions>(json["actions"].asJsonArray)
        val warnings = context.parseWarnings<AccountInfo.Subscription.PremiumServices.Warnings>(json["warnings"].asJsonArray)
        AccountInfo.Subscription.PremiumServices(
            title = properties.title,
            subtitle = properties.subtitle,
            description = properties.description,
            state = properties.state,
            actions = actions,
            warnings = warnings
        )
    }

internal val GUIDE_SUBSCRIPTION_DESERIALIZER =
    JsonDeserializer<AccountInfo.Subscription.Guide> { json, _, context ->
        val json = json.asJsonObject
        // trimIndent removes the surrounding blank lines and indent, so this fallback is the
        // single sentence with no newlines.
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
            subtitle = properties.subtitle,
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

        // Unknown ids are dropped. For example, ["expires_soon", "other"] gives [ExpiresSoon].
        val actions = context.parseActions<AccountInfo.Subscription.CloudDVR.Actions>(json["actions"].asJsonArray)
        val warnings = context.parseWarnings<AccountInfo.Subscription.CloudDVR.Warnings>(json["warnings"].asJsonArray)
        AccountInfo.Subscription.CloudDVR(
            title = properties.title,
            subtitle = properties.subtitle,
            description = properties.description,
            state = properties.state,
            actions = actions,
            warnings = warnings
        )
    }

internal val GENERIC_SERVICE_SUBSCRIPTION_DESERIALIZER =
    JsonDeserializer<AccountInfo.Subscription.GenericService> { json, _, context ->
        val json = json.asJsonObject
        // The empty fallbacks mean an entry with no "title" fails the check below, so that entry
        // is skipped.
        val properties = context.parseSubscriptionProperties(
            subscription = json,
            titleWhenAbsent = "",
            descriptionWhenAbsent = ""
        )

        val identifier = AccountInfo.Subscription.Identifier(json["kind"].asString)
        // For example, {"kind":"x","title":"  ",...} fails here with IllegalArgumentException,
        // which the caller in ACCOUNT_INFO_DESERIALIZER catches.
        require(properties.title.isNotBlank()) {
            "Failed to parse generic service '$identifier'; 'title' field is not valid for display: '${properties.title}'. '$json'"
        }

        AccountInfo.Subscription.GenericService(
            identifier = AccountInfo.Subscription.Identifier(json["kind"].asString),
            title = properties.title,
            subtitle = properties.subtitle,
            description = properties.description,
            state = properties.state
        )
    }

internal val STATE_DESERIALIZER =
    JsonDeserializer<AccountInfo.Subscription.State> { json, _, context ->
        val json = json.asJsonObject
        // Reads "state" and "expires" from the same subscription object, because
        // parseSubscriptionProperties passes the whole entry in.
        val state = json["state"].asString
        // "expires" is optional. It is kept only for active, trial, grace and available; the other
        // states drop it.
        val expires = APIParser.deserializeOptional(context, json["expires"], Date::class.java).orNull()

        // An unknown state string throws IllegalArgumentException. For known kinds this failure
        // reaches the AccountInfo caller.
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
 * Gathers the fields every subscription kind shares, using the given fallback when a text key is
 * missing.
 */
private fun JsonDeserializationContext.parseSubscriptionProperties(
    subscription: JsonObject,
    titleWhenAbsent: String,
    subtitleWhenAbsent: String = "",
    descriptionWhenAbsent: String = ""
): GenericProperties {
    // "kind" is required even though it is only returned as part of the properties.
    val kind = subscription["kind"].asString
    // A key that is present wins over the fallback even when its value is empty. A JSON null value
    // makes asString throw.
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
    // The state deserializer gets the whole subscription object, so "state" and "expires" sit next
    // to "title" in the JSON.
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
 * Inline with a reified type so that enumValues can list E's constants, which are then passed to
 * the non-inline overload as valuesFun.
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
    // Both lazies run only if the array has at least one element, and then each calls valuesFun
    // once.
    val ids by lazy { valuesFun().map { it.id } }
    val lookup by lazy { valuesFun().associateBy { it.id } }
    // Each element is deserialized to a String and kept only if it matches a constant's id. For
    // example, ["start_cloud_dvr_trial"] gives [StartCloudDVRTrial].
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

/**
 * Mirrors parseActions for warnings; enumValues needs the reified type.
 */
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
    // Built only when the array is not empty. Duplicate ids in the array give duplicate entries in
    // the result.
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
