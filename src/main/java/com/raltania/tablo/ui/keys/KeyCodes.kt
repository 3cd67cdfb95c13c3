/*
 * Lists the key codes for each quick-skip direction: media fast-forward and rewind for horizontal
 * skips, HDMI previous and next channel buttons for vertical ones.
 */
package com.raltania.tablo.ui.keys

import android.view.KeyEvent
import com.raltania.tablo.ui.keys.hdmi.HDMIKeyCodes

object KeyCodes {
    @JvmStatic
    val quickSkipForwardKeycodes = listOf(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)

    @JvmStatic
    val quickSkipBackwardKeycodes = listOf(KeyEvent.KEYCODE_MEDIA_REWIND)

    @JvmStatic
    val quickSkipVerticalForwardKeycodes = listOf(HDMIKeyCodes.KEYCODE_PREVIOUS_CHANNEL)

    @JvmStatic
    val quickSkipVerticalBackwardKeycodes = listOf(HDMIKeyCodes.KEYCODE_NEXT_CHANNEL)
}
