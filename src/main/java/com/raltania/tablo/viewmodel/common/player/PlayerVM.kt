/*
 * Drives a video player screen from the media chosen through the watch methods, turning that
 * choice plus the live TV schedule into a stream of loading, playable, empty or error states.
 * Player errors reported by the view are merged into the same stream, and an error stays shown
 * until a new loading state arrives. onSetupBindings starts the side effects that follow those
 * states: server keep-alives for the playback session, throttled resume-position saves, schedule
 * relaying, automatic channel restarts after stream failures, and deleting a channel session once
 * playback moves to another one. Diagnostic data and the close action read the server and the
 * current state on demand.
 */
package com.raltania.tablo.viewmodel.common.player

import android.os.Parcelable
import com.google.android.exoplayer2.amazon.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.amazon.upstream.HttpDataSource
import com.google.common.base.Optional
import com.raltania.rx.kotlin.extensions.combinePrevious
import com.raltania.rx.kotlin.extensions.log
import com.raltania.rx.kotlin.extensions.onErrorCompleteWithAction
import com.raltania.rx.kotlin.extensions.relayValues
import com.raltania.rx.kotlin.extensions.retryWithBackoff
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.rx.transformers.retry.BackoffStrategy
import com.raltania.tablo.analytics.events.FailedToLoadVideoEvent
import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.dates.DateUtil
import com.raltania.tablo.model.discovery.ResolvedTabloInfo
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.kotlin.extensions.time.days
import com.raltania.tablo.model.kotlin.extensions.time.secondsToMillis
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.paths.ResourcePath
import com.raltania.tablo.model.objects.player.PlaybackSession
import com.raltania.tablo.model.objects.recorded.RecordedAiring
import com.raltania.tablo.model.objects.recorded.RecordedEpisode
import com.raltania.tablo.model.objects.recorded.RecordedManualProgram
import com.raltania.tablo.model.objects.recorded.RecordedManualProgramAiring
import com.raltania.tablo.model.objects.recorded.RecordedMovie
import com.raltania.tablo.model.objects.recorded.RecordedMovieAiring
import com.raltania.tablo.model.objects.recorded.RecordedSeason
import com.raltania.tablo.model.objects.recorded.RecordedSeries
import com.raltania.tablo.model.objects.recorded.RecordedSport
import com.raltania.tablo.model.objects.recorded.RecordedSportEvent
import com.raltania.tablo.model.objects.server.HardDriveInfo
import com.raltania.tablo.model.objects.server.ServerVersion
import com.raltania.tablo.model.objects.server.SettingsInfo
import com.raltania.tablo.model.objects.server.TunerInfo
import com.raltania.tablo.model.objects.server.TunerState
import com.raltania.tablo.model.objects.server.capabilities.ServerCapabilities
import com.raltania.tablo.model.preferences.GlobalPreferences
import com.raltania.tablo.model.pvr.TabloType
import com.raltania.tablo.viewmodel.APIProvider
import com.raltania.tablo.viewmodel.R
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import com.raltania.tablo.viewmodel.kotlin.extensions.toLoaded
import com.raltania.tablo.viewmodel.leanback.livetv.ChannelID
import com.raltania.tablo.viewmodel.leanback.livetv.LiveTVViewModel
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Schedule
import com.raltania.tablo.viewmodel.localization.LocalizedString
import com.raltania.tablo.viewmodel.types.Loaded
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.net.URI
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlinx.parcelize.Parcelize
import timber.log.Timber

/**
 * ViewModel for the video player
 */
class PlayerVM(
    val api: API,
    val liveTvVM: LiveTVViewModel
) : StatefulViewModel<PlayerVM.State>() {

    /**
     * Builds the default API from the provider and a new LiveTVViewModel on the same provider, so
     * both talk to the same Tablo.
     */
    constructor(provider: TabloProvider) : this(API.createFromTablo(provider), LiveTVViewModel(provider))

    //region Helper Classes
    sealed class PlayableMedia : Parcelable {
        @Parcelize
        data class Uri(val uri: URI) : PlayableMedia()
        @Parcelize
        data class ApiObject(val objectPath: ObjectPath) : PlayableMedia()
    }

    /**
     * A BehaviorSubject keeps the last chosen media, so bindings that subscribe later still see
     * the current choice; activeMedia reads it directly and is null until a watch method has been
     * called.
     */
    private val activeMediaProperty = BehaviorSubject.create<PlayableMedia>()
    val activeMediaSource: Observable<PlayableMedia> = activeMediaProperty

    val activeMedia: PlayableMedia?
        get() = activeMediaProperty.value

    private val scheduleProperty = BehaviorSubject.create<Schedule>()
    /**
     * The lambda marks Schedule.Null as the loading case, so an unset schedule is not treated as
     * real content.
     */
    private val scheduleSource = scheduleProperty.toLoaded(isLoading = { it == Schedule.Null })

    /**
     * A PublishSubject replays nothing, so an error reported while no one is subscribed to the
     * state source is not seen.
     */
    private val playerErrorSubject = PublishSubject.create<Throwable>()
    /**
     * Raw player positions from notifyPlaybackPositionChanged; bindPlayPositionUpdates thins them
     * out before anything is sent to the server.
     */
    private val pendingPositionUpdateMs = PublishSubject.create<Long>()

    /**
     * Any commercial skip setting other than None counts as supported.
     */
    val serverSupportsCommercialSkip: Observable<Boolean> = api.subscribeCommercialSkipSetting().map {
        it != SettingsInfo.CommercialSkipSetting.None
    }

    sealed class State {
        object LoadingViewData : State()
        object EmptyMedia : State()
        data class Playable(
            val viewData: Loaded<out ViewData>,
            val session: VideoSession
        ) : State()

        data class Error(val userError: UserException) : State()
    }

    /**
     * Server operations the player needs; the companion picks TabloPlayerAPI as the default
     * implementation.
     */
    abstract class API(tabloProvider: TabloProvider) : APIProvider(tabloProvider) {
        companion object {
            fun createFromTablo(provider: TabloProvider): API = TabloPlayerAPI(provider)
        }

        abstract fun deletePlaybackSession(path: ResourcePath): Completable
        abstract fun keepAlivePlaybackSession(path: ResourcePath): Observable<PlaybackSession>

        abstract fun subscribeSurroundSoundEnabled(): Observable<Boolean>
        abstract fun subscribeSurroundSoundPassthroughSetting(): Observable<PlayerPreferences.SurroundSoundPassthrough>

        abstract fun subscribeTunerInfo(): Observable<TunerInfo>
        abstract fun subscribeHardDriveInfo(): Observable<HardDriveInfo>
        abstract fun subscribeResolvedTabloInfo(): Observable<ResolvedTabloInfo>
        abstract fun subscribeCommercialSkipSetting(): Observable<SettingsInfo.CommercialSkipSetting>

        abstract fun subscribeGuideChannel(channelPath: ObjectPath): Observable<GuideChannel>
        abstract fun subscribeGuideChannels(): Observable<FulfilledList<GuideChannel>>
        abstract fun subscribeTunedChannelIDs(): Observable<Set<ChannelID>>

        abstract fun subscribeRecordedEpisode(path: ObjectPath): Observable<RecordedEpisode>
        abstract fun subscribeRecordedManualProgram(path: ObjectPath): Observable<RecordedManualProgram>
        abstract fun subscribeRecordedManualProgramAiring(path: ObjectPath): Observable<RecordedManualProgramAiring>
        abstract fun subscribeRecordedMovie(path: ObjectPath): Observable<RecordedMovie>
        abstract fun subscribeRecordedMovieAiring(path: ObjectPath): Observable<RecordedMovieAiring>
        abstract fun subscribeRecordedSeason(path: ObjectPath): Observable<RecordedSeason>
        abstract fun subscribeRecordedSeries(path: ObjectPath): Observable<RecordedSeries>
        abstract fun subscribeRecordedSport(path: ObjectPath): Observable<RecordedSport>
        abstract fun subscribeRecordedSportEvent(path: ObjectPath): Observable<RecordedSportEvent>

        abstract fun subscribeRemoteStreamingBitrate(): Observable<Int>
        abstract fun subscribeServerCapabilities(): Observable<ServerCapabilities>
        abstract fun subscribeServerVersion(): Observable<ServerVersion>

        abstract fun updateRecordedAiring(path: ObjectPath, positionMs: Long): Observable<RecordedAiring>

        abstract fun watchGuideChannel(path: ObjectPath, remoteBitrate: Int): Observable<PlaybackSession>
        abstract fun watchRecordedAiring(path: ObjectPath, remoteBitrate: Int): Observable<PlaybackSession>
    }
    //endregion

    override fun onSetupBindings(disposable: CompositeDisposable) {
        // All bindings share one composite, so clearing the bindings disposes them together,
        // including the live TV load.
        disposable.add(compositeDisposable {
            +bindKeepAlives()
            +bindPlayPositionUpdates()
            +bindLiveTVSchedule()
            +bindAutoResumeChannelWhenLost()
            +bindDeletePlaybackSessionOnChannelChange()
            val liveTvDisposable = liveTvVM.load()
            +liveTvDisposable
        })
    }

    override fun onClearBindings() {
        super.onClearBindings()
        // The live TV view model is unloaded here as well as disposed, because its load was
        // started in onSetupBindings.
        liveTvVM.unload()
    }

    /**
     * Each emission of the API's didOpen stream is used as the trigger for reloading state.
     */
    override fun onCreateStateReloader(): Observable<Any> = api.didOpen()

    override fun onCreateStateSource(): Observable<State> {
        val normalStates = ContentSources.subscribeState(
            api,
            activeMediaSource,
            scheduleSource
        )

        // switchMap means that a newer error replaces one whose current state lookup has not
        // finished yet.
        val errorStates = playerErrorSubject.switchMap { e ->
            this.state.take(1).map { state: State ->
                var isSurroundSoundAudio = false
                // These two flags come from the current Playable state, if there is one, and shape
                // how a raw player exception is turned into a user-facing error.
                var isChannelPlayback = false
                (state as? State.Playable)?.let { playableState ->
                    (playableState.viewData.orNull() as? ViewData)?.let { viewData ->
                        isSurroundSoundAudio = viewData.isSurroundSoundAudio
                    }
                    (playableState.session as? VideoSession.TabloVideoSession)?.let { session ->
                        isChannelPlayback = session.isChannelPlayback
                    }
                }

                // Errors that are already UserException pass through unchanged; anything else is
                // translated with the surround sound and channel flags.
                val userError = (e as? UserException)
                    ?: ExoPlayerExceptions.fromThrowable(e, isChannelPlayback, isSurroundSoundAudio)

                State.Error(userError)
            }
        }

        // Add an initial state of LoadingViewData. An error is kept until loading starts again.
        return Observable.merge(normalStates, errorStates)
            .distinctUntilChanged()
            .scan(State.LoadingViewData as State) { previous, next ->
                val shouldNotUpdateError = previous is State.Error && next !is State.LoadingViewData
                // Example: Error then Playable gives Error again, while Error then LoadingViewData
                // gives LoadingViewData. The seed makes LoadingViewData the first state every
                // subscriber gets.
                if (shouldNotUpdateError) previous else next
            }
    }

    fun watch(mediaPath: ObjectPath) {
        // Throws IllegalArgumentException for any path that is neither a guide channel nor a
        // recorded airing.
        require(mediaPath.isPlayableObject()) { "Given path is not a playable object: $mediaPath"}

        activeMediaProperty.onNext(
            PlayableMedia.ApiObject(
                mediaPath
            )
        )

        // Remember the most recently watched channel.
        if (mediaPath.kind == ObjectKind.GUIDE_CHANNEL) {
            // Only guide channel paths are stored under this preference key; recorded airings
            // leave it unchanged.
            GlobalPreferences.get().writeString(
                "com.raltania.tablo.model.preferences.GlobalPreferences.RECENTLY_INTERACTED_CHANNEL_PATH",
                mediaPath.toString()
            )
        }
    }

    fun watch(uri: URI) {
        activeMediaProperty.onNext(
            PlayableMedia.Uri(
                uri
            )
        )
    }

    fun watch(media: PlayableMedia) {
        activeMediaProperty.onNext(
            media
        )
    }

    /**
     * Sends the position straight away, without the one-minute threshold; it does nothing for URI
     * media, and for channels updatePlayPosition returns an empty stream.
     */
    fun commitPlayPositionUpdate(positionMs: Long) {
        activeMedia?.let { activeMedia ->
            if (activeMedia is PlayableMedia.ApiObject) {
                updatePlayPosition(activeMedia.objectPath, positionMs)
                    .safeSubscribe()
            }
        }
    }

    fun notifyPlaybackPositionChanged(positionMs: Long) {
        // Only queues the position for bindPlayPositionUpdates; nothing is sent unless that
        // binding is active.
        pendingPositionUpdateMs.onNext(positionMs)
    }

    fun notifyPlayerError(error: Throwable) {
        playerErrorSubject.onNext(error)
    }

    /**
     * Reads the state once. If it is not Playable, the filter leaves nothing and the action
     * completes without calling the server; only Tablo sessions are deleted.
     */
    val closeAction = VMAction0.createFromCompletable<Void> {
        this.state.take(1).filter { it is State.Playable }.map { it as State.Playable }.switchMapCompletable {
            val session = it.session
            if (session is VideoSession.TabloVideoSession) {
                // Delete the PlaybackSession on the server.
                api.deletePlaybackSession(session.resourcePath)
            } else Completable.complete()
        }
    }

    data class DiagnosticInfo(
        val freeTunerCount: Int,
        val availableStoragePercent: Float?,
        val tabloBoardType: TabloType
    )

    /**
     * A user-facing error that carries playback context, so toAnalyticsEvent can report it along
     * with the connection type.
     */
    data class FailedToLoadVideoException(
        private val uri: String,
        private val isChannelPlayback: Boolean,
        private val elapsedPlaybackTimeMs: Long,
        private val freeTunerCount: Int?,
        private val availableStoragePercent: Float?,
        private val tabloBoardType: TabloType?,
        private val errorCause: Throwable? = null
    ) : UserException(
        LocalizedString(R.string.player_viewmodel_error_failed_to_load_video),
        LocalizedString(R.string.player_viewmodel_error_failed_to_load_video_resolution),
        errorCause
    ) {
        /**
         * With no cause the event gets "Unknown"; a null board type becomes the text "null"
         * through Kotlin's toString on a nullable value.
         */
        fun toAnalyticsEvent(connectionType: String): FailedToLoadVideoEvent {
            return FailedToLoadVideoEvent(
                cause?.toString() ?: "Unknown",
                connectionType,
                uri,
                isChannelPlayback,
                elapsedPlaybackTimeMs,
                freeTunerCount,
                availableStoragePercent,
                tabloBoardType.toString()
            )
        }
    }

    /**
     * Each source is limited to its first value, and combineLatest waits for all three, so exactly
     * one DiagnosticInfo comes out, or none if any source completes empty.
     */
    fun subscribeDiagnosticInfo(): Observable<DiagnosticInfo> {
        val freeTunerCountStream = api.subscribeTunerInfo().map { tunerInfo ->
            tunerInfo.tuners.count { !it.isInUse }
        }.take(1)

        // Uses only the first drive, as a free-to-capacity ratio: 250 MB free of 1000 MB gives
        // 0.25. With no drives the value is 0.
        val availableStoragePercentStream = api.subscribeHardDriveInfo().map { hardDriveInfo ->
            hardDriveInfo.drives.firstOrNull()?.let { activeDrive ->
                activeDrive.freeMB.toFloat() / activeDrive.capacityMB
            } ?: 0f
        }.take(1)

        val tabloBoardTypeStream = api.subscribeResolvedTabloInfo().map { tabloInfo ->
            tabloInfo.type
        }.take(1)

        return Observable.combineLatest(freeTunerCountStream, availableStoragePercentStream, tabloBoardTypeStream) {freeTunerCount, availableStoragePercent, tabloBoardType ->
            DiagnosticInfo(
                freeTunerCount,
                availableStoragePercent,
                tabloBoardType
            )
        }.take(1)
    }

    // region Bindings
    private fun bindKeepAlives(): Disposable = activeMediaSource.distinctUntilChanged().switchMap { mediaPath ->
        if (mediaPath is PlayableMedia.ApiObject) {
            this.state.switchMap { state: State ->
                val session = (state as? State.Playable)?.session as? VideoSession.TabloVideoSession
                when {
                    session == null -> Observable.empty<ResourcePath>()
                    // Sessions carrying this token get no keep-alives at all.
                    session.sessionToken == "fake_remote_live_session_token" -> Observable.empty<ResourcePath>()
                    else -> Observable.just(session.resourcePath)
                }
            }.distinctUntilChanged().switchMap { sessionPath ->
                KeepAlives.sendKeepAlive(api, sessionPath)
                    .take(1)
                    .switchMap { session ->
                        KeepAlives.sendKeepAlive(api, sessionPath, KeepAlives.intervalForSession(session))
                    }
            }
        } else {
            // URI media has no server session, so there is nothing to keep alive.
            Observable.empty<PlaybackSession>()
        }
    }.onErrorCompleteWithAction {
        Timber.e(it, "bindKeepAlives()")
    }.safeSubscribe()

    companion object {
        // The minimum change in position before a new play position is saved during playback.
        const val PLAY_POSITION_MINIMUM_DELTA_MS = 60_000L // 1 minute

        // Playable paths are guide channels and recorded airings; watch(ObjectPath) enforces this.
        private fun ObjectPath.isPlayableObject() =
            kind == ObjectKind.GUIDE_CHANNEL || kind.isRecordedAiring
    }

    /**
     * Worked example: 500 is skipped as under one second; 1000 is emitted; 30000 is held at 1000
     * (delta 29000) and dropped as a duplicate; 61000 passes (delta 60000). A seek back to 500
     * moves the held value to 500, but the filter keeps it from being sent. switchMap drops an
     * in-flight save when a newer position passes.
     */
    private fun bindPlayPositionUpdates() = activeMediaSource.switchMap { activeMedia ->
        if (activeMedia !is PlayableMedia.ApiObject) {
            Observable.empty<RecordedAiring>()
        } else {
            // First skip position updates below one second
            pendingPositionUpdateMs.skipWhile {
                // skipWhile only waits at the start; after the first position of one second or
                // more, every value goes through to scan.
                TimeUnit.MILLISECONDS.toSeconds(it) == 0L
            }
                // Have the updates propagate through only if the delta position from the
                // last used position to the current position reaches our threshold.
                .scan { oldPositionMs, newPositionMs ->
                    if (abs(oldPositionMs - newPositionMs) >= PLAY_POSITION_MINIMUM_DELTA_MS)
                        newPositionMs else oldPositionMs
                }
                // Distinct until changed to avoid sending duplicate position updates.
                .distinctUntilChanged()
                .filter {
                    TimeUnit.MILLISECONDS.toSeconds(it) > 0L
                }
                .switchMap {
                    updatePlayPosition(activeMedia.objectPath, it)
                }
        }
    }.onErrorComplete().safeSubscribe()

    /**
     * defer makes the kind check and API call happen on each subscription. Only recorded airings
     * keep a position, and other kinds give an empty stream.
     */
    private fun updatePlayPosition(mediaPath: ObjectPath, positionMs: Long): Observable<RecordedAiring> {
        return Observable.defer {
            if (mediaPath.kind.isRecordedAiring) {
                api.updateRecordedAiring(mediaPath, positionMs)
            } else {
                Observable.empty<RecordedAiring>()
            }
        }
    }

    /**
     * Copies the schedule out of every Schedule state of the live TV model into scheduleProperty,
     * which feeds the state source.
     */
    private fun bindLiveTVSchedule(): Disposable = liveTvVM.state.filter {
        it.isSchedule
    }.map {
        it as LiveTVViewModel.State.Schedule
    }.map { schedule ->
        schedule.viewData.schedule
    }.relayValues(scheduleProperty)

    private object KeepAlives {
        // The number of retries with backoff for each keep-alive call before it gives up silently.
        private const val RETRY_COUNT = 3
        // The wait used when a session has already expired.
        private val REPEAT_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1L)

        /**
         * Given the PlaybackSession data object, determine how long to wait
         * before the keep alive should be repeated.
         *
         * @param session The PlaybackSession being used to create the time interval
         * @return The time, in milliseconds, between repeated keep alives
         */
        fun intervalForSession(session: PlaybackSession): Long {
            // The order matters: the fake token wins over everything, then a positive server
            // interval is used as given; only otherwise does the expiration date decide.
            return when {
                session.token == "fake_remote_live_session_token" -> {
                    // A year-long interval, so the repeat in effect never fires for this token.
                    365.days
                }
                session.keepAliveIntervalMs > 0 -> session.keepAliveIntervalMs
                else -> {
                    // intervalSinceNow is negated to get the time left before expiration. For
                    // example, 100000 left gives a renewal after 80000.
                    val timeUntilExpiration = -DateUtil.intervalSinceNow(session.expiration)
                    when {
                        // Already expired: retry after one second.
                        timeUntilExpiration <= 0 -> REPEAT_INTERVAL_MILLIS
                        // Renew at 80% of the remaining time
                        else -> (timeUntilExpiration * 0.8f).toLong()
                    }
                }
            }
        }

        // With no interval, this sends one keep-alive; otherwise it sends one on each tick of a
        // fixed interval, with the first tick after one full interval. A call that fails through
        // all its retries completes instead of failing, so the ticks go on.
        fun sendKeepAlive(
            api: API,
            playbackSessionPath: ResourcePath,
            intervalMs: Long? = null
        ): Observable<PlaybackSession> {
            val backoffStrategy = BackoffStrategy.exponential(500, 2.0, 30_000)
            val keepAlive = api.keepAlivePlaybackSession(playbackSessionPath)
                .retryWithBackoff(RETRY_COUNT, backoffStrategy)
                .onErrorComplete()

            return when (intervalMs) {
                null -> keepAlive
                else -> Observable.interval(intervalMs, TimeUnit.MILLISECONDS)
                    .switchMap {
                        // switchMap drops a keep-alive that is still running or retrying when the
                        // next tick arrives.
                        keepAlive
                    }
            }
        }
    }

    /**
     * Once per channel session path, this records the start time and waits for the first Error
     * state. It restarts the channel only when the error, or its cause, is retryable and at least
     * 8 seconds of playback have passed. retry() resubscribes after any error, so the binding
     * keeps running.
     */
    private fun bindAutoResumeChannelWhenLost(): Disposable {
        return this.state.filter { it is State.Playable }.map { it as State.Playable }.filter {
            it.session is VideoSession.TabloVideoSession && it.session.isChannelPlayback
        }.distinctUntilChanged { playable: State.Playable ->
            (playable.session as VideoSession.TabloVideoSession).resourcePath
        }.switchMap { state: State.Playable ->
            val playbackStartTimestamp = System.currentTimeMillis()
            val session = state.session as VideoSession.TabloVideoSession
            val loadedViewData = state.viewData.orNull()
            // Without an API media object in the loaded view data there is no channel to restart,
            // so this session is ignored.
            val channelPath = when (val media = (loadedViewData as? ViewData)?.media) {
                is PlayableMedia.ApiObject -> media.objectPath
                else -> return@switchMap Observable.empty<Void>()
            }
            Timber.d("bindAutoResumeChannelWhenLost() playStartTime = ${
                DisplayFormatter.formattedTime(Date(), true)
            }")

            this.state.filter { it is State.Error }.map { it as State.Error }.take(1).switchMap { state ->
                val isRetryableError = when {
                    shouldRetryPlaybackForError(state.userError) -> true
                    // Also check the wrapped cause for a retryable error.
                    shouldRetryPlaybackForError(state.userError.cause) -> true
                    else -> false
                }
                // Clamped at zero so a clock moving backward does not give a negative time.
                val timeSincePlayStart = max(0L, System.currentTimeMillis() - playbackStartTimestamp)
                Timber.d("bindAutoResumeChannelWhenLost() timeSincePlayStart = ${timeSincePlayStart}ms")
                // Example: a retryable error 5 seconds after the start gives no restart; the same
                // error at 12 seconds tries one.
                if (!isRetryableError || timeSincePlayStart < 8.secondsToMillis()) {
                    Observable.empty<Void>()
                } else {
                    Timber.d("bindAutoResumeChannelWhenLost() attempting restart")
                    attemptRestartChannelPlayback(channelPath)
                }
            }
        }.retry().safeSubscribe()
    }

    /**
     * Only HTTP data source failures and stuck HLS playlists count as retryable; null and all
     * other errors do not.
     */
    private fun shouldRetryPlaybackForError(error: Throwable?): Boolean {
        return when {
            error == null -> false
            error is HttpDataSource.HttpDataSourceException -> true
            error is HlsPlaylistTracker.PlaylistStuckException -> true
            else -> false
        }
    }

    /**
     * Reads the tuner info once and reloads on the first tuner that is idle or already recording
     * the requested channel. If no tuner matches, nothing is emitted and playback stays ended.
     * Errors are logged and completed.
     */
    private fun attemptRestartChannelPlayback(channelPath: ObjectPath): Observable<Void> {
        return api.subscribeTunerInfo()
            .take(1)
            .switchMap { tunerInfo ->
                Timber.d("attemptRestartChannelPlayback() tunerInfo = $tunerInfo")
                for (tuner in tunerInfo.tuners) {
                    val isIdle = tuner is TunerState.Idle
                    val tunedChannelPath = (tuner as? TunerState.Recording)?.channelPath
                    val isRequestedChannel = tunedChannelPath == channelPath
                    if (isIdle || isRequestedChannel) {
                        // An idle tuner, or one already on the requested channel, can resume playback.
                        Timber.d("attemptRestartChannelPlayback() acceptable tuner found = $tuner, reloading")
                        return@switchMap reloadAction.execute()
                            .log("PlayerVM.reloadAction")
                    }
                }
                Timber.d("attemptRestartChannelPlayback() no acceptable tuner found, playback will end")
                Observable.empty<Void>()
            }
            .onErrorCompleteWithAction {
                Timber.e(it, "attemptRestartChannelPlayback()")
            }
    }

    // Emits the previous channel session's path once playback has moved to another session.
    private fun bindDeletePlaybackSessionOnChannelChange(): Disposable = this.state.filter { it is State.Playable }.combinePrevious { previous, current ->
        val previousSession = (previous as? State.Playable)?.session as? VideoSession.TabloVideoSession
        val currentSession = (current as? State.Playable)?.session as? VideoSession.TabloVideoSession
        if (previousSession != null && previousSession.isChannelPlayback && currentSession != null &&
            previousSession.resourcePath != currentSession.resourcePath
        ) {
            Optional.of(previousSession.resourcePath)
        } else {
            Optional.absent()
        }
    }.filter {
        it.isPresent
    }.distinctUntilChanged().concatMap {
        api.deletePlaybackSession(it.get())
            .toObservable<Void>()
            .log("deletePreviousPlaybackSession(${it.get().path})")
            // Errors deleting the previous session are ignored.
            .onErrorComplete()
    }.log("bindDeletePlaybackSessionOnChannelChange")
        .onErrorComplete()
        .safeSubscribe()
    // endregion
}
