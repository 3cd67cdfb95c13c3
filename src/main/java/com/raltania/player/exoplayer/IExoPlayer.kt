package com.raltania.player.exoplayer

import android.content.Context
import android.net.Uri
import android.util.DisplayMetrics
import android.view.Surface
import android.view.SurfaceHolder

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.android.exoplayer2.amazon.text.Cue
import com.google.common.base.Optional
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.model.http.UserAgentInterceptor

import io.reactivex.rxjava3.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import timber.log.Timber

// common functionality shared by ExoPlayer implementations
abstract class IExoPlayer(context: Context, surfaceHolder: SurfaceHolder, metrics: DisplayMetrics,
                          audioCapabilities: Any, surroundSoundPassthrough: Boolean
) : SurfaceHolder.Callback {
    /**
     * Integer state codes mirrored by TabloExoPlayer.playerStateForExoState; any other value makes
     * that mapping throw IllegalArgumentException.
     */
    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val LENGTH_UNSET = -1L

        /**
         * Builds a client with an 8 second connect and read timeout. The user agent interceptor is
         * added first, so it runs before any Stetho interceptor.
         */
        internal fun createOkHttpClient(): OkHttpClient {
            val builder = OkHttpClient.Builder()
                .addNetworkInterceptor(UserAgentInterceptor())
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)

            // The Stetho network inspector is attached only when AppConfig enables it for this
            // build.
            if (AppConfig.versionUsesStetho()) {
                builder.addNetworkInterceptor(StethoInterceptor())
            }
            return builder.build()
        }
    }

    /**
     * Starts as absent so subscribers always see a value, even before the surface exists.
     */
    private val surfaceProperty = BehaviorSubject.createDefault(Optional.absent<Surface>())
    /**
     * Starts as idle with playWhenReady true, so a late subscriber still gets a state.
     */
    private val exoplayerStateProperty = BehaviorSubject.createDefault(ExoPlayerState(STATE_IDLE, true))
    var listener: Listener? = null
/**
 * Pushes the state to subscribers first and then to the listener. A null listener only skips the
 * callback.
 */
protected fun setExoPlayerState(state: ExoPlayerState) {
    exoplayerStateProperty.onNext(state)
    listener?.onStateChanged(state)
}
    /**
     * The current playback position in milliseconds.
     */
    abstract fun getPositionMs(): Long

    /**
     * The duration of the playing media in milliseconds.
     */
    abstract fun getDurationMs(): Long

    /**
     * The position up to which the media is buffered in milliseconds.
     */
    abstract fun getBufferedPositionMs(): Long

    /**
     * Open a specific HLS media by its URL.
     */
    abstract fun openHLSMedia(uri: Uri)

    /**
     * Let the player go into playing state.
     */
    abstract fun play()

    /**
     * Let the player go into paused state.
     */
    abstract fun pause()

    /**
     * Let the player go into stopped state.
     */
    abstract fun stop()

    /**
     * Release the player's resources.
     */
    abstract fun release()

    /**
     * Toggle between playing and paused state.
     */
    abstract fun togglePlayback()

    /**
     * Seek to a specific position.
     */
    abstract fun seekToPosition(positionMillis: Long)

    abstract fun setCaptionsTrackEnabled(enabled: Boolean): Boolean

    /**
     * Indicates that the underlying surface has been created.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        val surface = holder.surface
        // The holder's surface may be null; fromNullable turns that into absent instead of
        // throwing.
        surfaceProperty.onNext(Optional.fromNullable(surface))
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        Timber.d("surfaceChanged() called with: holder = [$holder], format = [$format], width = [$width], height = [$height]")
    }

    /**
     * Indicates that the underlying surface is about to be destroyed.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Emits absent so consumers stop rendering to a surface that is about to go away.
        surfaceProperty.onNext(Optional.absent())
    }

    /**
     * A listener for events encountered during playback.
     */
    interface Listener {
        fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float)
        fun onRenderedFirstFrame()
        fun onLoadError(error: Throwable)
        fun onPlaybackError(error: Throwable)
        fun onCues(cues: List<CueHolder>)
        fun onStateChanged(nextState: ExoPlayerState)
    }

    // Holds the cue as Any so the Listener does not depend on ExoPlayer-specific cue classes.
    data class CueHolder(val cue: Any) {
        /**
         * Prints only the cue text, or "unknown" for null text or a cue that is not a Cue.
         */
        override fun toString(): String = "CueHolder(cue=${stringifyCue(cue)})"

        companion object {
            private fun stringifyCue(cue: Any): String {
                return if (cue is Cue) cue.text?.toString() ?: "unknown" else "unknown"
            }
        }
    }
}
