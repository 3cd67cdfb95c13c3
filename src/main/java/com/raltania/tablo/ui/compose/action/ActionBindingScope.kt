/*
 * Read-only view of an action's enabled and executing flags.
 */
package com.raltania.tablo.ui.compose.action

interface ActionBindingScope {
    val isEnabled: Boolean
    val isExecuting: Boolean
}
