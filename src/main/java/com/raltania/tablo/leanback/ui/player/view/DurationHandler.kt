package com.raltania.tablo.leanback.ui.player.view

import kotlin.math.max

/**
 * Handles duration updates from the player.
 *
 * This class updates the playback controls' duration, ensuring the value is non-negative.
 */
internal class DurationHandler(
    private val controller: PlayerController
) : (Long) -> Unit {
    /**
     * Negative durations, for example an unknown length, are shown as 0.
     */
    override fun invoke(duration: Long) {
        controller.playbackControls.duration = max(0L, duration)
    }
}
