/*
 * Holds both flags in Compose state, so composables reading them recompose on change.
 * ActionBinding writes the internal states, which start as enabled and not executing.
 */
package com.raltania.tablo.ui.compose.action

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class ActionBindingScopeImpl : ActionBindingScope {
    internal val isEnabledState: MutableState<Boolean> = mutableStateOf(true)
    override val isEnabled: Boolean
        get() = isEnabledState.value

    internal val isExecutingState: MutableState<Boolean> = mutableStateOf(false)
    override val isExecuting: Boolean
        get() = isExecutingState.value
}
