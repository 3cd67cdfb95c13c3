/*
 * Groups a registration identifier and URI with account subscriptions as one immutable value.
 */
package com.raltania.tablo.viewmodel.subscriptionsetup

import com.raltania.tablo.model.objects.account.AccountInfo
import java.net.URI

data class SubscriptionSetupViewData(
        val registrationIdentifier: String,
        val registrationUri: URI,
        val subscriptions: List<AccountInfo.Subscription>
)
