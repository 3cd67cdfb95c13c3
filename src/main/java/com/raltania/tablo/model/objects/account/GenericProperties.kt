package com.raltania.tablo.model.objects.account

/**
 * Generic account properties.
 */
internal data class GenericProperties(
    val kind: String,
    val title: String,
    val subtitle: String,
    val description: String,
    val state: AccountInfo.Subscription.State
)
