/*
 * Mirrors Cast playback in the background. While playback is remote, the active RemoteMediaClient
 * is wrapped in a CastPlayer held in castPlayerSubject. Cut info from the media metadata and the
 * commercial-skip preference feed a shared CutTransitionController, whose listener seeks that
 * player past cuts. Player positions go through pendingPositionUpdateMs and reach TabloViewModel
 * as recorded-airing play positions once they have moved by a minute. load() starts all bindings
 * and may be repeated; unload() stops them and releases the player.
 */
package com.raltania.tablo.ui.player

import com.google.common.base.Optional
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.player.CutInfo
import com.raltania.tablo.model.objects.recorded.RecordedAiring
import com.raltania.tablo.model.preferences.GlobalPreferences
import com.raltania.tablo.ui.player.cast.CastCoordinator
import com.raltania.tablo.ui.player.cast.CastPlayer
import com.raltania.tablo.viewmodel.common.player.PlayerPreferences
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class BackgroundCastPlayerController(
    private val tabloVM: TabloViewModel,
    private val castCoordinator: CastCoordinator
) {
    /**
     * Holds every subscription made by load(); null before the first load() and after unload().
     */
    private var disposable: CompositeDisposable? = null

    /**
     * Subscription of cutTransitionController to the current player; it is also added to
     * disposable, so load() or unload() ends it as well.
     */
    private var playerBindingDisposable: Disposable? = null

    /**
     * Shared by several bindings, each setting one of its properties: cutInfo, listener or
     * autoSkipEnabled.
     */
    private val cutTransitionController = CutTransitionController()

    fun load() {
        // Dispose the previous set first so a repeated load() leaves no duplicate subscriptions.
        disposable?.dispose()
        disposable = compositeDisposable {
            +bindCastPlayer()
            +bindCutInfo()
            +bindCutTransitions()
            +bindAutoSkipEnabled()
            +bindCastPlayerPosition()
            +bindPlayPositionUpdates()
        }
    }

    fun unload() {
        disposable?.dispose()
        disposable = null
        // Release before publishing absent, so a later load() starts with no player and the
        // released one is never handed out again.
        castPlayerSubject.value?.orNull()?.release()
        castPlayerSubject.onNext(Optional.absent())
    }

    /**
     * A BehaviorSubject, so late subscribers, such as bindings after a reload, get the current
     * player at once.
     */
    private val castPlayerSubject: BehaviorSubject<Optional<CastPlayer>> =
        BehaviorSubject.createDefault(Optional.absent())

    private fun bindCastPlayer(): Disposable {
        return castCoordinator
            .playbackLocation
            .distinctUntilChanged()
            .switchMap { location ->
                when (location) {
                    is CastCoordinator.PlaybackLocation.Local -> {
                        // Local playback yields absent, which makes the subscriber release any
                        // remote player.
                        Observable.just(Optional.absent())
                    }

                    else -> {
                        // Each client emitted builds a new CastPlayer; an absent client stays
                        // absent.
                        castCoordinator
                            .activeRemoteMediaClient
                            .observeOn(AndroidSchedulers.mainThread())
                            .map { it.transform { client -> CastPlayer(client!!) } }
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                // Identity check: Guava's absent() is a shared instance, so a repeated absent is
                // skipped, while a newly built CastPlayer wrapper always passes.
                if (it === castPlayerSubject.value) {
                    // Ignore the player that is already current.
                    return@safeSubscribe
                }

                // Release the old player before publishing the new one so only one stays live.
                castPlayerSubject.value?.orNull()?.release()

                castPlayerSubject.onNext(it)
            }
    }

    private fun bindCutInfo(): Disposable {
        // Absent clients are filtered out, so cutInfo keeps its last value when the client goes
        // away; a parse failure completes the inner stream silently and also leaves the old value.
        return castCoordinator
            .activeRemoteMediaClient
            .filter(Optional<RemoteMediaClient>::isPresent)
            .map(Optional<RemoteMediaClient>::get)
            .switchMap { client ->
                Observable
                    .just(
                        client
                            .mediaInfo
                            ?.metadata
                            ?.getString("Tablo.CastController.METADATA_KEY_CUT_INFO_JSON")
                            .orEmpty()
                    )
                    .map { APIParser.fromJson(it, CutInfo::class.java) }
                    .onErrorComplete()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { cutInfo ->
                cutTransitionController.cutInfo = cutInfo
            }
    }

    private fun bindCutTransitions(): Disposable {
        return castPlayerSubject
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { playerOptional ->
                if (playerOptional.isPresent()) {
                    val player = playerOptional.get()

                    cutTransitionController.listener = object : CutTransitionController.Listener {
                        override fun onStartTransition(
                            cut: CutInfo.Cut,
                            onTransitionStarted: () -> Unit
                        ) {
                            // Start and finish need no work here, so their callbacks run at once.
                            onTransitionStarted()
                        }

                        override fun onPerformTransition(
                            cut: CutInfo.Cut,
                            onTransitionPerformed: () -> Unit
                        ) {
                            // Jump to the end of the cut, then tell the controller this step is
                            // done.
                            player.seek(cut.endMs)
                            onTransitionPerformed()
                        }

                        override fun onFinishTransition(
                            cut: CutInfo.Cut,
                            onTransitionFinished: () -> Unit
                        ) {
                            onTransitionFinished()
                        }
                    }

                    playerBindingDisposable = cutTransitionController.bindPlayer(player).also {
                        disposable?.add(it)
                    }
                } else {
                    // With no player, clear the listener and state so no transition runs against a
                    // released player.
                    cutTransitionController.listener = null

                    cutTransitionController.reset()

                    playerBindingDisposable?.dispose()
                    playerBindingDisposable = null
                }
            }
    }

    /**
     * The fallback value is true only when the default setting is ENABLED.
     */
    private fun bindAutoSkipEnabled(): Disposable {
        return GlobalPreferences
            .get()
            .subscribeBoolean(
                "com.raltania.tablo.viewmodel.common.player.COMMERCIAL_SKIP",
                PlayerPreferences.CommercialSkip.DEFAULT == PlayerPreferences.CommercialSkip.ENABLED
            )
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { isAutoSkip ->
                cutTransitionController.autoSkipEnabled = isAutoSkip
            }
    }

    /**
     * Bridges player positions to bindPlayPositionUpdates; as a PublishSubject it replays nothing
     * to late subscribers.
     */
    private val pendingPositionUpdateMs = PublishSubject.create<Long>()

    private fun bindCastPlayerPosition(): Disposable {
        return castPlayerSubject
            .filter(Optional<CastPlayer>::isPresent)
            .map(Optional<CastPlayer>::get)
            .switchMap(CastPlayer::subscribePositionMs)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                pendingPositionUpdateMs.onNext(it)
            }
    }

    private fun bindPlayPositionUpdates(): Disposable {
        val pushInterval = 60_000L

        // combineLatest emits nothing until both a position and a session state have arrived, then
        // emits on each change of either.
        return Observable.combineLatest(
            pendingPositionUpdateMs,
            castCoordinator.activeCastSession,
            BiFunction { positionMs: Long, castSessionOptional: Optional<CastSession> ->
                positionMs to castSessionOptional
            }
        )
            .skipWhile { (positionMs, _) ->
                // Skip until the playback starts
                val positionSeconds = TimeUnit.MILLISECONDS.toSeconds(positionMs)
                // toSeconds truncates, so positions under 1000 ms count as zero; once one pair
                // passes, skipWhile never drops again.
                positionSeconds == 0L
            }
            .scan { accum, next ->
                val lastUiPositionMs = accum.first
                val nowPositionMs = next.first

                // The first pair is the seed; accum is replaced only when the position moves by a
                // minute or more either way. With accum 61000, 90000 keeps 61000 and 121000
                // replaces it; a session change alone never replaces it.
                if (abs(nowPositionMs - lastUiPositionMs) >= pushInterval) {
                    next
                } else {
                    // scan re-emits accum for each small step; the distinctUntilChanged below
                    // drops those repeats.
                    accum
                }
            }
            .distinctUntilChanged()
            // Don't push position zero
            .filter { (positionMs, _) ->
                val positionSeconds = TimeUnit.MILLISECONDS.toSeconds(positionMs)
                // Seeks back under one second after playback start are dropped here, since
                // skipWhile no longer filters them.
                positionSeconds > 0L
            }
            .observeOn(AndroidSchedulers.mainThread())
            .switchMap { (positionMs, castSessionOptional) ->
                if (!castSessionOptional.isPresent()) {
                    // Without a session there is no media path to read.
                    return@switchMap Observable.empty<RecordedAiring>()
                }

                val castSession = castSessionOptional.get()

                // Any error while reading or parsing the path becomes null, so the update is
                // skipped rather than ending the stream.
                val castMediaObjectPath = try {
                    castSession
                        .remoteMediaClient
                        ?.mediaInfo
                        ?.metadata
                        ?.getString("Tablo.CastController.METADATA_KEY_MEDIA_OBJECT_PATH")
                        ?.let { APIParser.fromJson(it, ObjectPath::class.java) }
                } catch (e: Throwable) {
                    null
                }

                val path = castMediaObjectPath

                if (path != null) {
                    // switchMap cancels an unfinished update when a newer position arrives;
                    // onErrorComplete keeps a failed update from ending the chain.
                    updatePlayPosition(path, positionMs).onErrorComplete()
                } else {
                    Observable.empty<RecordedAiring>()
                }
            }.safeSubscribe()
    }

    private fun updatePlayPosition(
        mediaPath: ObjectPath,
        positionMs: Long
    ): Observable<RecordedAiring> = Observable.defer {
        // defer runs this kind check at subscription; paths that are not recorded airings complete
        // without a request.
        if (mediaPath.kind.isRecordedAiring()) {
            tabloVM.updateRecordedAiringPlayPosition(mediaPath, positionMs)
        } else {
            Observable.empty()
        }
    }
}
