/*
 * Adapts a remote playback service reached through AlticastApi to the app's Player interface.
 * Construction registers this object as a listener and starts two subscriptions. One polls seek
 * info every 250 ms and turns it into position, duration and a Started or Paused state. The other
 * maps service-selection updates to errors or PlaybackComplete. Commands wait in waitUntilPlayable
 * until the poll has published a positive duration, and release tears the subscriptions down and
 * deselects the service.
 */
package com.raltania.player.alticast

import android.webkit.WebView

import com.raltania.alticast.AlticastApi
import com.raltania.alticast.objects.PlaybackSeekInfo
import com.raltania.alticast.responses.ServiceSelectionState
import com.raltania.player.Player
import com.raltania.player.exoplayer.IExoPlayer
import com.raltania.rx.kotlin.extensions.log
import com.raltania.rx.kotlin.extensions.retryForeverWithBackoff
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.rx.transformers.retry.BackoffStrategy
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.kotlin.extensions.time.secondsToMillis

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

import java.net.URI
import java.util.concurrent.TimeUnit

import kotlin.math.max

import timber.log.Timber

class AlticastPlayer(
    private val api: AlticastApi,
    private val playerListener: CompositeAlticastPlayerListener
) : Player, AlticastPlayerListener {

    companion object {
        /**
         * Serves both as the poll period and as the last argument of the retry backoff.
         */
        private const val POSITION_POLL_INTERVAL_MS = 250
    }

    class ServiceSelectionException(error: ServiceSelectionState.Error, cause: Throwable? = null) : RuntimeException(
        "Failed to select serviceId = ${error.serviceId}, code = ${error.code}, message = ${error.message}",
        cause
    )

    /**
     * mediaTracks is kept as a List rather than the callback's Array, so data-class equality
     * compares the track contents.
     */
    private data class AlticastPlaybackState(
        val state: Int,
        val reason: String? = null,
        val mediaTracks: List<Any>? = null
    )

    /**
     * Created with a default of 0, so the value is never null and the `!!` in the getters cannot
     * fail.
     */
    private val positionMsSubject: BehaviorSubject<Long> = BehaviorSubject.createDefault(0L)
    private val durationMsSubject: BehaviorSubject<Long> = BehaviorSubject.createDefault(0L)
    private val alticastPlaybackState: BehaviorSubject<AlticastPlaybackState> =
        BehaviorSubject.createDefault(AlticastPlaybackState(0))
    /**
     * Starts as Started, so isPlaying is true before the first poll reports a playback rate.
     */
    private val playerStateSubject: BehaviorSubject<Player.State> = BehaviorSubject.createDefault(Player.State.Started)
    /**
     * A PublishSubject does not replay, so errors emitted before anyone subscribes are lost.
     */
    private val playerErrorSubject: PublishSubject<Throwable> = PublishSubject.create()

    internal var _currentMediaURI: URI? = null

    override val currentMediaURI: URI? by alias(::_currentMediaURI)

    override var onFirstFrameRenderedListener: (() -> Unit)? = null
    override var onStateChangeListener: ((Player.State) -> Unit)? = null

    override val positionMs: Long
        get() {
            return positionMsSubject.value!!
        }

    override val durationMs: Long
        get() {
            return durationMsSubject.value!!
        }

    override val bufferedPositionMs: Long
        get() = positionMs

    override val isPlaying: Boolean
        get() {
            // Only Started counts as playing; Paused, PlaybackComplete and Error all return false.
            return state is Player.State.Started
        }


    override val isBuffering: Boolean
        get() = false

    override val state: Player.State
        get() = playerStateSubject.value!!

    private var disposable: CompositeDisposable? = null

    init {
        // Registers the listener before the subscriptions below start, and release undoes both.
        playerListener.addListener(this)

        disposable = compositeDisposable {
            +bindPlaybackPosition()
            +bindServiceSelectionState()
        }
    }

    private fun bindPlaybackPosition(): Disposable {
        // switchMapSingle drops a seek-info request that is still pending when the next tick
        // arrives.
        return Observable.interval(POSITION_POLL_INTERVAL_MS.toLong(), TimeUnit.MILLISECONDS)
            .toFlowable(BackpressureStrategy.LATEST)
            .toObservable()
            .switchMapSingle {
                api.requestCurrentPlaybackSeekInfo()
            }
            .retryForeverWithBackoff(
                BackoffStrategy.exponential(
                    50,
                    2.0,
                    POSITION_POLL_INTERVAL_MS.toLong()
                )
            )
            .onErrorComplete()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { info ->
                val duration = max(0.0, info.endTime - info.startTime)
                // Times are seconds measured from startTime, and negative values are clamped to 0.
                // For example, start 100.0, current 130.7 and end 160.0 give duration 60 and
                // position 30; toLong drops the fraction, so the position moves in whole seconds.
                val currentTime = max(0.0, info.currentTime - info.startTime)
                // Duration is published before position, and the first positive duration releases
                // any caller blocked in waitUntilPlayable.
                durationMsSubject.onNext(duration.toLong().secondsToMillis())
                positionMsSubject.onNext(currentTime.toLong().secondsToMillis())
                updatePlayerStateForSeekInfo(info)
            }
    }

    private fun bindServiceSelectionState(): Disposable {
        return api
            .subscribeServiceSelectionState()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { state ->
                Timber.d("bindServiceSelectionState() state = $state")
                // An Error goes to the error stream without changing state. NoSelection ends
                // playback, and any other state is only logged.
                if (state is ServiceSelectionState.Error) {
                    playerErrorSubject.onNext(ServiceSelectionException(state, RuntimeException("Service selection failed: ${state.message}")))
                } else if (state is ServiceSelectionState.NoSelection) {
                    playerStateSubject.onNext(Player.State.PlaybackComplete)
                }
            }
    }

    override fun openMedia(mediaUri: URI) {
        Timber.d("openMedia() mediaUri = $mediaUri")

        val serviceId = mediaUri.toString().replaceFirst("alticast://", "")
        Timber.d("openMedia() serviceId = $serviceId")

        // Selects the service and then waits up to 5 s for a positive duration. The timeout is
        // swallowed, so the first-frame listener still fires. Only a failure of selectService
        // reaches the error branch.
        api.selectService(serviceId)
            .andThen(waitUntilPlayable().timeout(5, TimeUnit.SECONDS).onErrorComplete())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Timber.d("openMedia() select service  request completed")
                    onFirstFrameRenderedListener?.invoke()
                },
                { throwable ->
                    Timber.e(throwable, "openMedia() Failed to select service")
                    // This reports through the listener only; playerStateSubject is not set to
                    // Error.
                    onStateChangeListener?.invoke(Player.State.Error(throwable))
                }
            )

        // Set immediately, before selection finishes and even if it later fails.
        _currentMediaURI = mediaUri
    }

    override fun pause() {
        // Pauses by seeking zero from the current point at rate 0. The returned seek info updates
        // the state right away instead of waiting for the next poll.
        waitUntilPlayable()
            .andThen(api.requestPlayerSeek(AlticastApi.SeekWhence.Current, offset = 0.0, rate = 0.0))
            .toObservable()
            .onErrorComplete()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe(onNextBlock = this::updatePlayerStateForSeekInfo)

    }

    override fun play() {
        // Same request as pause but at rate 1.0; the first-frame listener fires after the state
        // update.
        waitUntilPlayable()
            .andThen(api.requestPlayerSeek(AlticastApi.SeekWhence.Current, offset = 0.0, rate = 1.0))
            .toObservable()
            .onErrorComplete()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                updatePlayerStateForSeekInfo(it)
                onFirstFrameRenderedListener?.invoke()
            }
    }

    override fun stop() {
        // Stopping only pauses; the service stays selected until release.
        pause()
    }

    private fun updatePlayerStateForSeekInfo(seekInfo: PlaybackSeekInfo) {
        // A rate of zero or below counts as Paused.
        if (seekInfo.playbackRate > 0) {
            playerStateSubject.onNext(Player.State.Started)
        } else {
            playerStateSubject.onNext(Player.State.Paused)
        }
    }

    override fun release() {
        // Commands already in flight are not part of this CompositeDisposable and keep running.
        // Deselection is fire-and-forget with errors ignored.
        disposable?.dispose()

        playerListener.removeListener(this)

        api.deselectService()
            .onErrorComplete()
            .subscribe()
    }

    override fun togglePlayback() {
        // PlaybackComplete and Error are not playing, so toggling from them calls play.
        if (!isPlaying) {
            play()
        } else {
            pause()
        }
    }

    override fun setClosedCaptionsEnabled(enabled: Boolean): Boolean {
        waitUntilPlayable()
            .andThen(api.requestSetClosedCaptionsEnabled(enabled))
            .onErrorComplete()
            .subscribe()
        // Returns true at once, before the request runs and whatever its outcome.
        return true
    }

    override fun subscribePositionMs(): Observable<Long> = positionMsSubject

    override fun subscribeDurationMs(): Observable<Long> = durationMsSubject

    /**
     * No separate buffered figure exists; the position stream is reused.
     */
    override fun subscribeBufferedPositionMs(): Observable<Long> = positionMsSubject

    override fun subscribeCaptionsTrackAvailable(): Observable<Boolean> {
        return Observable.just(false)
    }

    override fun subscribeClosedCaptionCues(): Observable<List<IExoPlayer.CueHolder>> {
        return Observable.empty()
    }

    override fun subscribeVideoDimensions(): Observable<Player.VideoDimensions> {
        // Match parent in both directions with a 16:9 aspect ratio
        return Observable.just(Player.VideoDimensions(-1, -1, 16f / 9f))
    }

    override fun subscribePlayerErrors(): Observable<Throwable> = playerErrorSubject

    override fun subscribePlayerState(): Observable<Player.State> {
        return playerStateSubject
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun seek(positionMs: Long) {
        Timber.d("seek() positionMs = $positionMs")
        // Converts milliseconds to seconds from the start, so 90500 becomes 90.5.
        waitUntilPlayable()
            .andThen(api.requestPlayerSeek(AlticastApi.SeekWhence.Start, positionMs / 1000.0)
                .log("seek($positionMs)"))
            .onErrorComplete()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                onFirstFrameRenderedListener?.invoke()
            }
    }

    override fun onKeysUpdated(webView: WebView?, keyCodes: List<Int>?) {
        // no-op
    }

    override fun onServiceBound() {
        // no-op
    }

    override fun onServiceUnBound() {
        // no-op
    }

    override fun onPlaybackStateUpdated(state: Int, reason: String?, mediaTracks: Array<Any>?) {
        Timber.d("onPlaybackStateUpdated() state = ${AlticastPlaybackState(state, reason, mediaTracks?.toList())}")
        // Keeps only the latest raw callback values.
        alticastPlaybackState.onNext(
            AlticastPlaybackState(
                state,
                reason,
                mediaTracks?.toList()
            )
        )
    }

    private fun waitUntilPlayable(): Completable {
        // Completes at once if a positive duration is already held, because the BehaviorSubject
        // replays it. Otherwise it waits with no time limit; only openMedia adds a timeout.
        return subscribeDurationMs()
            .filter { duration -> duration > 0 }
            .take(1)
            .ignoreElements()
    }

}
