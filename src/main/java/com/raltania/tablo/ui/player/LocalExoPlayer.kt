/*
 * Drives an ExoPlayer 2 instance behind IExoPlayer: the init block attaches a listener and the
 * surface holder, openHLSMedia loads an HLS stream and starts playback, and the control methods
 * forward to the player. Events come back through publishState, which reports playback state and
 * play-when-ready together, and through the base listener for video size, first frame, errors and
 * cues. release detaches the surface callback and the listener before releasing the player.
 */
package com.raltania.tablo.ui.player

import android.content.Context
import android.net.Uri
import android.util.DisplayMetrics
import android.view.SurfaceHolder
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.text.CueGroup
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.video.VideoSize
import com.raltania.player.exoplayer.ExoPlayerState
import com.raltania.player.exoplayer.IExoPlayer

/**
 * The [IExoPlayer] for playback on this device, over ExoPlayer 2, rendering into the given surface
 * holder.
 */
class LocalExoPlayer(
    context: Context,
    private val surfaceHolder: SurfaceHolder,
    metrics: DisplayMetrics,
    audioCapabilities: Any,
    surroundSoundPassthrough: Boolean
) : IExoPlayer(context, surfaceHolder, metrics, audioCapabilities, surroundSoundPassthrough) {

    private val dataSourceFactory = DefaultDataSource.Factory(context)
    private val player: ExoPlayer = ExoPlayer.Builder(context).build()

    /**
     * Both state callbacks publish the pair, so a change to either value sends a fresh
     * ExoPlayerState.
     */
    private val playerListener = object : com.google.android.exoplayer2.Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) = publishState()

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = publishState()

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // listener belongs to the base class and may be null; events before one is set are
            // dropped.
            listener?.onVideoSizeChanged(
                videoSize.width,
                videoSize.height,
                videoSize.unappliedRotationDegrees,
                videoSize.pixelWidthHeightRatio
            )
        }

        override fun onRenderedFirstFrame() {
            listener?.onRenderedFirstFrame()
        }

        override fun onPlayerError(error: PlaybackException) {
            listener?.onPlaybackError(error)
        }

        override fun onCues(cueGroup: CueGroup) {
            // Wraps each cue, so the base listener gets CueHolder objects.
            listener?.onCues(cueGroup.cues.map { CueHolder(it) })
        }
    }

    init {
        player.addListener(playerListener)
        player.setVideoSurfaceHolder(surfaceHolder)
        // Registers this object for surface callbacks; release removes it again.
        surfaceHolder.addCallback(this)
    }

    private fun publishState() {
        setExoPlayerState(ExoPlayerState(player.playbackState, player.playWhenReady))
    }

    override fun getPositionMs(): Long = player.currentPosition

    /**
     * ExoPlayer reports an unknown duration as C.TIME_UNSET, which is mapped to the base class's
     * LENGTH_UNSET.
     */
    override fun getDurationMs(): Long = player.duration.let { if (it == C.TIME_UNSET) LENGTH_UNSET else it }

    override fun getBufferedPositionMs(): Long = player.bufferedPosition

    override fun openHLSMedia(uri: Uri) {
        val source = HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
        player.setMediaSource(source)
        // playWhenReady is set before prepare, so playback begins as soon as the stream is ready.
        player.playWhenReady = true
        player.prepare()
    }

    override fun play() {
        player.play()
    }

    override fun pause() {
        player.pause()
    }

    override fun stop() {
        player.stop()
    }

    override fun release() {
        // The surface callback and the listener are removed first, so no event reaches this object
        // during or after release.
        surfaceHolder.removeCallback(this)
        player.removeListener(playerListener)
        player.release()
    }

    override fun togglePlayback() {
        // Flips the play request instead of calling play or pause; the listener then publishes the
        // new state.
        player.playWhenReady = !player.playWhenReady
    }

    override fun seekToPosition(positionMillis: Long) {
        player.seekTo(positionMillis)
    }

    override fun setCaptionsTrackEnabled(enabled: Boolean): Boolean {
        // Disabling the text track type turns captions off; the method returns true whether or not
        // a caption track exists.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled)
            .build()
        return true
    }
}
