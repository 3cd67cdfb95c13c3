/*
 * Groups five recording options in one immutable value, each option pairing a display label with
 * its value string.
 */
package com.raltania.tablo.viewmodel.leanback.options

data class ShowRecOptionsViewData(
    val scheduleRule: RecOption,
    val keepConfig: RecOption,
    val channelLimit: RecOption,
    val startOffset: RecOption,
    val endOffset: RecOption
) {
    data class RecOption(
        val label: String, val value: String
    )
}
