/*
 * Adapts an IExoPlayer to the Player interface, and registers itself as that player's listener
 * when constructed. Commands are forwarded straight to the wrapped player. Listener callbacks are
 * turned into Rx subjects. Position, duration and buffered position are polled on a timer instead.
 * Every subscribe stream ends once release() emits on the released subject.
 */
package com.raltania.player.exoplayer

import android.net.Uri

import com.raltania.player.Player

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

import java.net.URI
import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * A wrapper class around an [IExoPlayer] instance, useful for providing an observable model driving UI interactions
 * through a player.
 */
class TabloExoPlayer(private val exoPlayer: IExoPlayer) : Player, IExoPlayer.Listener {
    /**
     * Poll period for the position, duration and buffered-position streams, so each emits about
     * four values per second.
     */
    private val POSITION_UPDATE_INTERVAL = 250L
    private val stateProperty = BehaviorSubject.createDefault<Player.State>(Player.State.Idle)

    private val captionsTrackAvailableProperty = BehaviorSubject.createDefault(false)
    private val videoDimensionsProperty = BehaviorSubject.create<Player.VideoDimensions>()
    private val errorSubject = PublishSubject.create<Throwable>()
    private val captionCuesSubject = PublishSubject.create<List<IExoPlayer.CueHolder>>()
    /**
     * Emitting on this subject ends every stream returned by the subscribe methods, through
     * takeUntil.
     */
    private val released = PublishSubject.create<Any>()

    override var currentMediaURI: URI? = null
    override var onFirstFrameRenderedListener: (() -> Unit)? = null
    override var onStateChangeListener: ((Player.State) -> Unit)? = null
    /**
     * The current playback position in milliseconds.
     */
    override val positionMs: Long
        get() {
            return exoPlayer.getPositionMs()
        }

    /**
     * The duration of the playing media in milliseconds.
     */
    override val durationMs: Long
        get() {
            return exoPlayer.getDurationMs()
        }

    /**
     * The position up to which the media is buffered in milliseconds.
     */
    override val bufferedPositionMs: Long
        get() {
            return exoPlayer.getBufferedPositionMs()
        }

    /**
     * Counts the Idle and Preparing states as buffering too, so the UI can show loading before the
     * media is prepared.
     */
    override val isBuffering: Boolean
        get() {
            val currentState = state
            return currentState == Player.State.Idle
                || currentState == Player.State.Preparing
                || currentState == Player.State.Buffering
        }

    override val isPlaying: Boolean
        get() {
            return state == Player.State.Started
        }

    /**
     * Never null, because the subject starts with Idle and only receives values mapped by
     * playerStateForExoState.
     */
    override val state: Player.State
        get() = stateProperty.value

    init {
        // The wrapped player holds a single listener field, so this replaces any listener set
        // earlier and routes all of its callbacks into this object.
        exoPlayer.listener = this
    }

    companion object {
        private const val LIVE_EDGE_MS = 1000L
    }

    override fun openMedia(mediaUri: URI) {

        val uri = Uri.parse(mediaUri.toString())
        // Opening the URI that is already current does nothing, so the media is not reloaded until
        // stop() clears currentMediaURI.
        if (this.currentMediaURI != mediaUri) {
            this.currentMediaURI = mediaUri
            exoPlayer.openHLSMedia(uri)
        }
    }

    override fun pause() {
        exoPlayer.pause()
    }

    override fun play() {
        exoPlayer.play()
    }

    override fun stop() {
        exoPlayer.stop()
        // Clearing the URI lets a later openMedia with the same URI load the media again.
        this.currentMediaURI = null
    }

    override fun release() {
        // Emits before the wrapped player is released, so subscribers complete first and the
        // polling streams stop reading from it.
        released.onNext(Any())
        exoPlayer.release()
    }

    override fun togglePlayback() {
        exoPlayer.togglePlayback()
    }

    override fun seek(positionMs: Long) {
        this.exoPlayer.seekToPosition(positionMs)
    }

    override fun setClosedCaptionsEnabled(enabled: Boolean): Boolean {
        return false
    }

    override fun subscribePositionMs(): Observable<Long> {
        // Ticks start on a new thread. LATEST keeps only the newest tick if the main thread lags
        // behind, and the getter is then called on the main thread.
        return Observable.interval(POSITION_UPDATE_INTERVAL, TimeUnit.MILLISECONDS, Schedulers.newThread())
            .toFlowable(BackpressureStrategy.LATEST).toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                exoPlayer.getPositionMs()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(released)
    }

    override fun subscribeDurationMs(): Observable<Long> {
        return Observable.interval(POSITION_UPDATE_INTERVAL, TimeUnit.MILLISECONDS, Schedulers.newThread())
            .toFlowable(BackpressureStrategy.LATEST).toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                val duration = exoPlayer.getDurationMs()
                // LENGTH_UNSET (-1) is reported as 0, so an unknown duration shows as 0 rather
                // than a negative value.
                if (duration == -1L) 0L else duration
            }
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(released)
    }

    override fun subscribeBufferedPositionMs(): Observable<Long> {
        return Observable.interval(POSITION_UPDATE_INTERVAL, TimeUnit.MILLISECONDS, Schedulers.newThread())
            .toFlowable(BackpressureStrategy.LATEST).toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                val bufferedPosition = exoPlayer.getBufferedPositionMs()
                if (bufferedPosition == -1L) 0L else bufferedPosition
            }
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(released)
    }

    override fun subscribeCaptionsTrackAvailable(): Observable<Boolean> {
        return captionsTrackAvailableProperty
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(released)
    }

    override fun subscribeClosedCaptionCues(): Observable<List<IExoPlayer.CueHolder>> {
        return captionCuesSubject
            .toFlowable(BackpressureStrategy.LATEST).toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .takeUntil(released)
    }

    override fun subscribeVideoDimensions(): Observable<Player.VideoDimensions> {
        // Has no observeOn, so values arrive on whatever thread delivers onVideoSizeChanged.
        return videoDimensionsProperty.takeUntil(released)
    }

    override fun subscribePlayerErrors(): Observable<Throwable> {
        return errorSubject.takeUntil(released)
    }

    override fun subscribePlayerState(): Observable<Player.State> {
        // The subject replays the current state to each new subscriber, and repeated equal states
        // are dropped.
        return stateProperty
            .distinctUntilChanged()
            .takeUntil(released)
    }

    /* IExoPlayer Listener interface */

    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        videoDimensionsProperty.onNext(Player.VideoDimensions(width, height, pixelWidthHeightRatio))
    }

    override fun onRenderedFirstFrame() {
        onFirstFrameRenderedListener?.invoke()
    }

    override fun onLoadError(error: Throwable) {
        // Load errors are only logged. Only playback errors reach subscribePlayerErrors.
        Timber.e(error, "onLoadError() A load error has occurred.")
    }

    override fun onPlaybackError(error: Throwable) {
        errorSubject.onNext(error)
    }

    override fun onCues(cues: List<IExoPlayer.CueHolder>) {
        captionCuesSubject.onNext(cues)
    }

    override fun onStateChanged(nextState: ExoPlayerState) {
        // The mapping reads the previous state from stateProperty, so it must run before onNext
        // stores the new one.
        val state = playerStateForExoState(nextState.state, nextState.isPlayWhenReady)
        stateProperty.onNext(state)
        this.onStateChangeListener?.invoke(state)
    }

    /**
     * Maps the four IExoPlayer state constants, and throws IllegalArgumentException for any other
     * value. READY splits on playWhenReady into Started or Paused.
     */
    private fun playerStateForExoState(exoPlayerState: Int, playWhenReady: Boolean): Player.State {
        val currentState = stateProperty.value

        return when (exoPlayerState) {
            IExoPlayer.STATE_READY -> {
                if (playWhenReady) Player.State.Started else Player.State.Paused
            }
            IExoPlayer.STATE_IDLE -> Player.State.Idle
            IExoPlayer.STATE_ENDED -> Player.State.PlaybackComplete
            // BUFFERING depends on the previous state. After openMedia, the first BUFFERING from
            // Idle gives Preparing, a second gives Prepared, and any BUFFERING after that or after
            // READY gives Buffering.
            IExoPlayer.STATE_BUFFERING -> if (currentState == Player.State.Idle) {
                Player.State.Preparing
            } else if (currentState == Player.State.Preparing) {
                Player.State.Prepared
            } else {
                Player.State.Buffering
            }
            else -> throw IllegalArgumentException("Unknown exoplayer state: $exoPlayerState")
        }
    }
    }
