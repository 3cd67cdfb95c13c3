package com.raltania.tablo.leanback.ui.player.view

import android.view.View

import com.raltania.player.Player
import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.animateVisibility

import kotlin.math.max

import timber.log.Timber

/**
 * Handles playback position updates from the player.
 *
 * This class handles position updates, including trick play frame synchronization
 * and skip-ahead button visibility for channel playback.
 *
 * Position updates are ignored while the user is actively seeking.
 */
internal class PositionHandler(
    private val controller: PlayerController,
    private val player: Player
) : (Long) -> Unit {
    override fun invoke(position: Long) {
        // Skipped while seeking so player updates do not overwrite the position the user is
        // choosing.
        if (controller.playbackControls.isSeekInProgress) {
            return
        }

        controller.playbackControls.position = position
        // A failed frame lookup is logged and ignored so one bad BIF cannot break position
        // updates.
        if (controller.trickPlayAdapter.hasValidBif()) {
            try {
                val positionFrameIndex =
                    controller.trickPlayAdapter.frameIndexForTimestamp(position)
                controller.trickPlayView.scrollToPosition(positionFrameIndex)
            } catch (e: Exception) {
                Timber.w("bindPositionInformation: Failed to scroll trick play view for current position. e = $e")
            }
        }

        // Offer skipping to live while more than 20 seconds behind the end
        if (controller.isChannelPlayback &&
            (max(0L, position) < max(20000L, max(0L, player.durationMs)) - 20000L)
        ) {
            // The button text is replaced here, so the skip-ahead handler must set its own label
            // back.
            controller.skipAheadButton.setText(controller.resources.getText(R.string.player_fragment_skip_to_live))
            // Left alone while the channel changer is shown so the two do not overlap.
            if (controller.channelChanger.visibility != View.VISIBLE) {
                controller.skipAheadButton.animateVisibility(View.VISIBLE)
            }
        }
    }
}
