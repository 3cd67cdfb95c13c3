package com.raltania.tablo.leanback.ui.player.view

/**
 * Handles playing state changes from the player.
 *
 * This class updates the playback controls' playing state when the player transitions
 * between playing and paused states.
 */
internal class PlayingStateHandler(
    private val controller: PlayerController
) : (Boolean) -> Unit {
    /**
     * Only mirrors the value; play and pause commands go through the player, not here.
     */
    override fun invoke(playing: Boolean) {
        controller.playbackControls.playing = playing
    }
}
