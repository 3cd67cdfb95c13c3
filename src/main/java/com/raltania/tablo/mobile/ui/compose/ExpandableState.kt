/*
 * Holds the expanded flag in Compose snapshot state, so composables that read isExpanded recompose
 * when it changes; only code in this module can set it.
 */
package com.raltania.tablo.mobile.ui.compose

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver

class ExpandableState internal constructor(initiallyExpanded: Boolean) {
    private val _isExpanded = mutableStateOf(initiallyExpanded)

    var isExpanded: Boolean
        get() = _isExpanded.value
        internal set(value) {
            _isExpanded.value = value
        }

    companion object {
        /**
         * Saves and restores just the Boolean flag.
         */
        val Saver: Saver<ExpandableState, *> =
            Saver<ExpandableState, Boolean>(save = { it.isExpanded }, restore = { ExpandableState(it) })
    }
}
