/*
 * Lets composables turn a Localizable into a String using the Context of the current composition's
 * View.
 */
package com.raltania.tablo.mobile.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalView
import com.raltania.tablo.viewmodel.localization.Localizable

@Composable
fun Localizable.resolve() : String {
    val view = LocalView.current

    return getLocalizedString(view.context)
}
