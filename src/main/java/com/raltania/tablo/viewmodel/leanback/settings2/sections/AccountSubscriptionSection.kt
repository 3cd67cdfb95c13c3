/*
 * Builds the view data for the Subscription settings section from an account's subscription
 * details. createViewData reads the guide subscription's state and picks one of four ViewData
 * variants from it. It also works out whether the guide is active or in trial, and whether any
 * non-guide subscription is. Every variant carries those two flags, the account's registration URI
 * and the view model's refresh action; Trial also carries an expiry date. The section class itself
 * only adds the title.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections

import com.raltania.tablo.model.objects.account.AccountInfo
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM
import com.raltania.tablo.viewmodel.leanback.settings2.actions.RefreshSubscriptionAction
import com.raltania.tablo.viewmodel.localization.Localizable
import com.raltania.tablo.viewmodel.localization.LocalizedString
import java.net.URI
import java.util.Date

/**
 * The ViewData passed in is normally built by createViewData below.
 */
class AccountSubscriptionSection(viewData: ViewData) : SettingsSection<AccountSubscriptionSection.ViewData>(viewData) {
    /**
     * A sealed hierarchy, so a `when` over ViewData can cover Subscribed, Pending, Trial and
     * Expired without an else branch.
     */
    sealed class ViewData {
        abstract val isGuideServiceSubscribed: Boolean
        abstract val isAtLeastOneOtherServiceSubscribed: Boolean
        abstract val registrationUri: URI
        abstract val refreshSubscriptionAction: RefreshSubscriptionAction

        data class Subscribed(
                override val isGuideServiceSubscribed: Boolean,
                override val isAtLeastOneOtherServiceSubscribed: Boolean,
                override val registrationUri: URI,
                override val refreshSubscriptionAction: RefreshSubscriptionAction
        ) : ViewData()

        /**
         * Produced when the guide subscription state is Available.
         */
        data class Pending(
                override val isGuideServiceSubscribed: Boolean,
                override val isAtLeastOneOtherServiceSubscribed: Boolean,
                override val registrationUri: URI,
                override val refreshSubscriptionAction: RefreshSubscriptionAction
        ) : ViewData()

        /**
         * expiryDate is copied from the Trial state and may be null.
         */
        data class Trial(
                val expiryDate: Date?,
                override val isGuideServiceSubscribed: Boolean,
                override val isAtLeastOneOtherServiceSubscribed: Boolean,
                override val registrationUri: URI,
                override val refreshSubscriptionAction: RefreshSubscriptionAction
        ) : ViewData()

        /**
         * Produced for both the Grace and Expired guide states, so the two show the same way.
         */
        data class Expired(
                override val isGuideServiceSubscribed: Boolean,
                override val isAtLeastOneOtherServiceSubscribed: Boolean,
                override val registrationUri: URI,
                override val refreshSubscriptionAction: RefreshSubscriptionAction
        ) : ViewData()
    }

    /**
     * The title is the same for all four ViewData variants.
     */
    override fun getSectionTitle(): Localizable? = LocalizedString("Subscription")

    companion object {
        @JvmStatic
        fun createViewData(viewModel: SettingsVM, accountInfo: AccountInfo): ViewData {
            val guideSubscriptionState = accountInfo.guideSubscription.state
            // This one flag is computed once here and passed unchanged into whichever variant is
            // built.
            val isGuideSubscribed = guideSubscriptionState.isActiveOrTrial

            // Guide entries are filtered out so the guide alone cannot make this true. An empty
            // subscription list gives false, and `any` stops at the first match.
            val isAtLeastOneOtherSubscriptionActive = accountInfo.subscriptions
                    .asSequence()
                    .filterNot { it is AccountInfo.Subscription.Guide }
                    .any { it.state.isActiveOrTrial }

            // Active maps to Subscribed and Available maps to Pending. The smart cast in the Trial
            // branch is what gives access to expiryDate.
            return when (guideSubscriptionState) {
                is AccountInfo.Subscription.State.Active -> ViewData.Subscribed(
                        isGuideSubscribed,
                        isAtLeastOneOtherSubscriptionActive,
                        accountInfo.registrationInfo.registrationUri,
                        viewModel.refreshSubscriptionAction
                )
                is AccountInfo.Subscription.State.Grace,
                is AccountInfo.Subscription.State.Expired -> ViewData.Expired(
                        isGuideSubscribed,
                        isAtLeastOneOtherSubscriptionActive,
                        accountInfo.registrationInfo.registrationUri,
                        viewModel.refreshSubscriptionAction
                )
                is AccountInfo.Subscription.State.Available -> ViewData.Pending(
                        isGuideSubscribed,
                        isAtLeastOneOtherSubscriptionActive,
                        accountInfo.registrationInfo.registrationUri,
                        viewModel.refreshSubscriptionAction
                )
                is AccountInfo.Subscription.State.Trial -> ViewData.Trial(
                        guideSubscriptionState.expiryDate,
                        isGuideSubscribed,
                        isAtLeastOneOtherSubscriptionActive,
                        accountInfo.registrationInfo.registrationUri,
                        viewModel.refreshSubscriptionAction
                )
                else -> {
                    // Any guide state not matched above ends here, so callers get an exception
                    // instead of a default view.
                    throw IllegalArgumentException("Unknown AccountInfo.State: $guideSubscriptionState")
                }
            }
        }
    }
}
