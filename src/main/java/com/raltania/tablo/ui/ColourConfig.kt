/*
 * Holds a pair of colour ints and picks one by focus state.
 */
package com.raltania.tablo.ui

data class ColourConfig(
    val normalColour: Int,
    val focusedColour: Int
) {
    fun colourForFocus(focused: Boolean): Int {
        return if (focused) focusedColour else normalColour
    }
}
