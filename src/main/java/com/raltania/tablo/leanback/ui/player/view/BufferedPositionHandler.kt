package com.raltania.tablo.leanback.ui.player.view

/**
 * Handles buffered position updates from the player.
 *
 * This class updates the playback controls' buffered position, which indicates
 * how much content has been downloaded and is ready for playback.
 */
internal class BufferedPositionHandler(
    private val controller: PlayerController
) : (Long) -> Unit {
    /**
     * Passed through unclamped, unlike duration.
     */
    override fun invoke(bufferedPosition: Long) {
        controller.playbackControls.bufferedPosition = bufferedPosition
    }
}
