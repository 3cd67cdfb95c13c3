/*
 * Turns user input from the playback controls into player commands and, while seeking, moves the
 * shown position and the trick-play thumbnails. A seek runs in three steps: onStartUserSeek pauses
 * and may show thumbnails, onUserSeek moves the position on each step, and onFinishUserSeek
 * commits the seek, hides thumbnails and resumes. These steps share state through the controller's
 * playbackControls, trickPlayAdapter and trickPlayView.
 */
package com.raltania.tablo.leanback.ui.player.view

import android.view.View

import com.raltania.common.utils.MathUtil
import com.raltania.player.Player
import com.raltania.tablo.ui.animateVisibility

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

public class PlayerUserInputListener(
    private val player: Player,
    private val controller: PlayerController
) : PlaybackControls.UserInputListener {
    override fun onTogglePlayback() {
        player.togglePlayback()
    }

    override fun onPause() {
        player.pause()
    }

    override fun onPlay() {
        player.play()
    }

    override fun onStartUserSeek() {
        if (controller.trickPlayAdapter.hasValidBif()) {
            val videoEnd =
                controller.trickPlayAdapter.frameForIndex(
                    controller.trickPlayAdapter.itemCount - 1
                ).timestamp
            // Thumbnails appear only while the position is at or before the last frame's
            // timestamp.
            if (controller.playbackControls.position <= videoEnd) {
                controller.trickPlayView.animateVisibility(View.VISIBLE)
            }
        }
        player.pause()
    }

    override fun onUserSeek(amount: Long, state: PlaybackControls.UserSeekState) {
        val hasBifFile = controller.trickPlayAdapter.hasValidBif()
        val positionFrameIndex = controller.trickPlayView.lastScrolledPosition
        val positionFrameFound = positionFrameIndex > -1
        val duration = player.durationMs
        // Clamped to 0..duration; for example, position 5000 with amount -8000 gives 0.
        var newPosition =
            max(0L, min(controller.playbackControls.position + amount, duration))

        if (hasBifFile && positionFrameFound) {
            val videoEnd =
                controller.trickPlayAdapter.frameForIndex(
                    controller.trickPlayAdapter.itemCount - 1
                ).timestamp
            // Past the last thumbnail, the plain clamped position is used and the thumbnails are
            // not scrolled.
            if (controller.playbackControls.position > videoEnd) {
                controller.playbackControls.position = newPosition
                return
            }

            val nowPlayingFrame =
                controller.trickPlayAdapter.frameForIndex(controller.trickPlayView.lastScrolledPosition)
            val nowPlayingFrameIndex =
                controller.trickPlayAdapter.frameIndexForTimestamp(nowPlayingFrame.timestamp)
            // One trick play frame per 10 seconds of seek
            val skipFrames = sign(amount.toDouble()).toInt() * (abs(amount).toFloat() / 10000).toInt()
            // Whole frames only: amount -25000 gives -1 * 2 = -2, so index 7 becomes 5, while any
            // amount under 10000 ms either way leaves the index unchanged; the result is kept
            // within 0..itemCount-1.
            val newTrickPlayFrameIndex =
                MathUtil.valueWithBounds(
                    0, controller.trickPlayAdapter.itemCount - 1,
                    nowPlayingFrameIndex + skipFrames
                )
            val newFramePosition =
                controller.trickPlayAdapter.frameForIndex(newTrickPlayFrameIndex).timestamp
            val atEndOfVideo =
                newTrickPlayFrameIndex >= controller.trickPlayAdapter.itemCount - 1
            // On the last frame with the clamped position beyond its timestamp, the thumbnails
            // hide and the raw position stays; otherwise the position snaps to the frame's
            // timestamp.
            if (atEndOfVideo && newPosition > newFramePosition) {
                controller.trickPlayView.animateVisibility(View.GONE)
            } else {
                controller.trickPlayView.animateVisibility(View.VISIBLE)
                newPosition = newFramePosition
            }
            controller.playbackControls.position = newPosition

            controller.trickPlayView.scrollToPosition(newTrickPlayFrameIndex)

        } else {
            controller.playbackControls.position = newPosition
        }

    }

    override fun onFinishUserSeek(seek: Boolean) {
        // The player seeks only when a seek is in progress and the caller asks to commit it, but
        // it always resumes.
        if (controller.playbackControls.isSeekInProgress && seek) {
            val position = controller.playbackControls.position
            player.seek(position)

            // Within 20000 ms of the duration, the same margin PositionHandler uses, the
            // skip-ahead button hides.
            if (controller.isChannelPlayback && position >= controller.playbackControls.duration - 20000L) {
                controller.skipAheadButton.animateVisibility(View.GONE)
            }
        }
        controller.trickPlayView.animateVisibility(View.GONE)
        player.play()
    }
}
