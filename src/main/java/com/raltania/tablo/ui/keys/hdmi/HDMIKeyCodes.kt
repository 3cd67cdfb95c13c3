package com.raltania.tablo.ui.keys.hdmi

/**
 * Key codes for the channel buttons of HDMI remotes.
 */
object HDMIKeyCodes {
    @JvmStatic
    val KEYCODE_PREVIOUS_CHANNEL = 69

    @JvmStatic
    val KEYCODE_NEXT_CHANNEL = 81

    @JvmStatic
    val KEYCODE_RECALL_CHANNEL = 287
}
