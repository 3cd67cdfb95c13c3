/*
 * Defines the app's Material theme: TabloTheme wraps content in MaterialTheme with a light palette
 * built from the Tablo blues and a Typography whose default font family is BentonSans, so every
 * text style inherits that font unless it sets its own.
 */
package com.raltania.tablo.mobile.ui.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import com.raltania.tablo.mobile.ui.font.BentonSans

private val DarkColorPalette: Colors = darkColors()

private val LightColorPalette: Colors = lightColors(
    primary = TabloFillBlue,
    primaryVariant = TabloDimBlue,
    secondary = tabloFadedBlue,
)

@Composable
fun TabloTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val colors = LightColorPalette

    MaterialTheme(
        colors = colors,
        typography = Typography(defaultFontFamily = BentonSans),

        content = content
    )
}
