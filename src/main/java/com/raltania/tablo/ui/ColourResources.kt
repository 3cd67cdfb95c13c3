package com.raltania.tablo.ui

import android.content.Context
import androidx.annotation.ColorRes
import com.raltania.tablo.ui.extensions.colorCompat

/**
 * Specifies normal and focused colour resource IDs.
 */
data class ColourResources(
    @ColorRes val normalColourResId: Int,
    @ColorRes val focusedColourResId: Int
) {
    /**
     * Convert this instance to a [ColourConfig] using the supplied [Context].
     */
    fun toConfig(context: Context): ColourConfig {
        // Resolves both resource IDs now, so the config keeps fixed colour ints that do not follow
        // later theme or configuration changes.
        return ColourConfig(
            normalColour = context.colorCompat(normalColourResId),
            focusedColour = context.colorCompat(focusedColourResId)
        )
    }
}
