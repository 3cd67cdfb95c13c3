/*
 * Defines the contract for a media player: callers open a media URI, drive playback with play,
 * pause, seek, stop and release, and read position, duration and state either as current values or
 * as RxJava observables. Playback state is a sealed class whose states are ranked, so code can
 * test whether the player has reached a given stage. Callers set nullable listener properties to
 * hear about state changes and the first rendered frame.
 */
package com.raltania.player

import com.raltania.player.exoplayer.IExoPlayer
import io.reactivex.rxjava3.core.Observable
import java.net.URI

interface Player {

    sealed class State {
        object Idle : State()
        object Stopped : State()
        object Preparing : State()
        object Prepared : State()
        object Buffering : State()
        object Started : State()
        object Paused : State()
        object PlaybackComplete : State()
        object End : State()

        data class Error(val throwable: Throwable) : State()

        /**
         * Computed on every access from the class's index in the ordinality array, so Idle is 0,
         * Prepared is 3, Started is 5 and End is 8.
         */
        val ordinal: Int
            get() = ordinalityOf(this)

        /**
         * For example, Started.isAtLeast(Prepared) is true because 5 >= 3. Calling it on or with
         * Error throws, because Error has no entry in the ordinality array.
         */
        fun isAtLeast(state: State) = ordinal >= state.ordinal

        companion object {
            // This list defines the ordinality of states for use with isAtLeast(State);
            // a state's ordinal is its index in this list.
            private val ordinality = arrayOf(
                Idle::class,
                Stopped::class,
                Preparing::class,
                Prepared::class,
                Buffering::class,
                Started::class,
                Paused::class,
                PlaybackComplete::class,
                End::class
            )

            /**
             * The lookup matches on the state's class, not on the instance.
             */
            private fun ordinalityOf(state: State): Int {
                val index = ordinality.indexOf(state::class)
                if (index < 0) throw IllegalArgumentException("Unknown State: $state")
                else return index
            }
        }
    }

    data class VideoDimensions(val width: Int, val height: Int, val aspectRatio: Float)

    val state: State
    val durationMs: Long
    val positionMs: Long

    var onFirstFrameRenderedListener: (() -> Unit)?
    var onStateChangeListener: ((state: Player.State) -> Unit)?

    fun subscribeClosedCaptionCues(): Observable<List<IExoPlayer.CueHolder>>
    fun subscribeCaptionsTrackAvailable(): Observable<Boolean>
    fun subscribeDurationMs(): Observable<Long>
    fun subscribePositionMs(): Observable<Long>
    fun subscribeBufferedPositionMs(): Observable<Long>
    fun subscribeVideoDimensions(): Observable<VideoDimensions>
    fun subscribePlayerState(): Observable<State>
    fun subscribePlayerErrors(): Observable<Throwable>

    val isPlaying: Boolean
    val isBuffering: Boolean
    fun setClosedCaptionsEnabled(enabled: Boolean): Boolean

    fun seek(positionMs: Long)

    fun openMedia(mediaUri: URI)
    val currentMediaURI: URI?

    val bufferedPositionMs: Long

    fun play()
    fun pause()
    fun stop()
    fun togglePlayback()
    fun release()
}
