/*
 * Holds one show option's label, value and optional icon resource, which defaults to 0.
 */
package com.raltania.tablo.mobile.ui.guide.compose

data class ShowOptionItem(
    val label: String,
    val value: String,
    val iconResource: Int = 0
)
