/*
 * Turns a stream of playable media into a stream of player States. Each distinct media item
 * switches to either an API-object pipeline or a direct-URI pipeline, and the previous item's
 * pipeline is disposed. For API objects, view data and a playback session are built separately,
 * each wrapped in Loaded, then combined so that the state depends on the session's progress. View
 * data is either channel guide info, with a schedule timeline refreshed every 30 minutes, or
 * recorded-airing metadata, fetched as airing, then show, season and up-next airing. Unsupported
 * object kinds throw IllegalArgumentException inside the stream.
 */
package com.raltania.tablo.viewmodel.common.player

import com.google.common.base.Optional
import com.raltania.tablo.model.dates.DateRange
import com.raltania.tablo.model.discovery.ResolvedTabloInfo
import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.model.kotlin.extensions.rx.switchCombineLatest
import com.raltania.tablo.model.kotlin.extensions.time.hoursToMillis
import com.raltania.tablo.model.objects.paths.ObjectKind.GUIDE_CHANNEL
import com.raltania.tablo.model.objects.paths.ObjectKind.RECORDED_EPISODE
import com.raltania.tablo.model.objects.paths.ObjectKind.RECORDED_MANUAL_PROGRAM
import com.raltania.tablo.model.objects.paths.ObjectKind.RECORDED_MANUAL_PROGRAM_AIRING
import com.raltania.tablo.model.objects.paths.ObjectKind.RECORDED_MOVIE
import com.raltania.tablo.model.objects.paths.ObjectKind.RECORDED_MOVIE_AIRING
import com.raltania.tablo.model.objects.paths.ObjectKind.RECORDED_SERIES
import com.raltania.tablo.model.objects.paths.ObjectKind.RECORDED_SPORT
import com.raltania.tablo.model.objects.paths.ObjectKind.RECORDED_SPORT_EVENT
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.player.PlaybackSession
import com.raltania.tablo.model.objects.recorded.RecordedEpisode
import com.raltania.tablo.model.objects.recorded.RecordedManualProgram
import com.raltania.tablo.model.objects.recorded.RecordedMovie
import com.raltania.tablo.model.objects.recorded.RecordedMovieAiring
import com.raltania.tablo.model.objects.recorded.RecordedSeason
import com.raltania.tablo.model.objects.recorded.RecordedSeries
import com.raltania.tablo.model.objects.recorded.RecordedSport
import com.raltania.tablo.model.objects.types.RecordedAiringType
import com.raltania.tablo.model.objects.types.RecordedShowType
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.player.PlayerVM.PlayableMedia
import com.raltania.tablo.viewmodel.common.player.PlayerVM.State
import com.raltania.tablo.viewmodel.kotlin.extensions.toLoaded
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelRange
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Schedule
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Window
import com.raltania.tablo.viewmodel.types.Loaded
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Holds no state of its own; every function works only from the PlayerVM.API and the streams
 * passed in.
 */
object ContentSources {

    fun subscribeState(
        api: PlayerVM.API,
        media: Observable<PlayableMedia>,
        schedule: Observable<Loaded<Schedule>>
    ): Observable<State> {
        // The first distinctUntilChanged stops an equal media re-emission from tearing down and
        // restarting playback. switchMap disposes the old media's session and view-data
        // subscriptions when a different item arrives. The final distinctUntilChanged drops
        // consecutive equal states.
        return media
            .distinctUntilChanged()
            .switchMap { playableMedia ->
                when (playableMedia) {
                    is PlayableMedia.ApiObject -> subscribeStateForApiPlayback(
                        api,
                        playableMedia,
                        schedule
                    )
                    is PlayableMedia.Uri -> subscribeStateForUriPlayback(api, playableMedia)
                }
            }
            .distinctUntilChanged()
    }

    private fun subscribeStateForApiPlayback(
        api: PlayerVM.API,
        media: PlayableMedia.ApiObject,
        schedule: Observable<Loaded<Schedule>>
    ): Observable<State> {
        val resolvedTabloInfo = api.subscribeResolvedTabloInfo()
        // Errors from view data are mapped into a Loaded error value instead of ending the stream,
        // so they travel inside viewData to the combined state below.
        val viewData = subscribeViewData(api, media, schedule).toLoaded(exceptionMapper = PlaybackExceptions::fromException)
        // take(1) reads the remote bitrate once per media item, so later bitrate changes do not
        // request a new playback session for the same item.
        val videoSession = api
            .subscribeRemoteStreamingBitrate()
            .take(1)
            .switchMap { bitrate ->
                watchApiObject(api, media.objectPath, bitrate)
            }

        // Nothing is emitted until both device info and a session exist. A later device-info
        // emission rebuilds the VideoSession from the same PlaybackSession without requesting a
        // new one.
        val videoSessionData = Observable
            .combineLatest(resolvedTabloInfo, videoSession) { tabloInfo, playbackSession ->
                makeVideoSession(media, tabloInfo, playbackSession)
            }
            .toLoaded(exceptionMapper = PlaybackExceptions::fromException)

        // Only the session's Loaded status selects the state. Playable can be emitted while
        // viewData is still loading or has failed, because viewData is passed through as a Loaded
        // value. A view-data error never produces an Error state here.
        return switchCombineLatest(viewData, videoSessionData) { viewData, videoSession ->
            when {
                videoSession.isDone -> State.Playable(
                    viewData = viewData,
                    session = videoSession.value
                ).observe()

                // Routed through stateForError, so an EmptyMediaPathError cause becomes EmptyMedia
                // rather than a generic Error.
                videoSession.isError -> stateForError(videoSession.error)

                else -> State.LoadingViewData.observe()
            }
        }
    }

    /**
     * Adapts a PlaybackSession to the resolved device, overriding host and media port only for
     * remote devices on older server versions.
     */
    private fun makeVideoSession(
        media: PlayableMedia.ApiObject,
        info: ResolvedTabloInfo,
        session: PlaybackSession
    ): VideoSession {
        // True only when the device is not local and its server version is below
        // MINIMUM_VERSION_REMOTE_REST_WATCH. For a local device isRemote is false, so both
        // overrides below are null whatever the version.
        val shouldOverrideHostAndPortForRemote = run {
            val isRemote = !info.isLocal

            isRemote && info.serverInfo.version.isLessThan(Tablo.Constants.MINIMUM_VERSION_REMOTE_REST_WATCH)
        }.also {
            Timber.d("shouldOverrideHostAndPortForRemote = $it")
        }

        // isChannelPlayback is true only for GUIDE_CHANNEL paths; recorded airings pass false.
        return VideoSession.fromPlaybackSession(
            session = session,
            isChannelPlayback = media.objectPath.kind == GUIDE_CHANNEL,
            hostAddressOverride = if (shouldOverrideHostAndPortForRemote) info.baseUrl.host else null,
            mediaPortOverride = if (shouldOverrideHostAndPortForRemote) info.addressableInfo.mediaPort else null
        )
    }

    /**
     * Chooses the watch call by object kind. Because this runs inside a switchMap lambda, the
     * IllegalArgumentException for other kinds reaches subscribers as a stream error.
     */
    private fun watchApiObject(
        api: PlayerVM.API,
        path: ObjectPath,
        remoteBitrate: Int
    ): Observable<PlaybackSession> {
        return when {
            path.kind == GUIDE_CHANNEL -> {
                api.watchGuideChannel(path, remoteBitrate)
            }

            path.kind.isRecordedAiring -> {
                api.watchRecordedAiring(path, remoteBitrate)
            }

            else -> throw IllegalArgumentException("Cannot create PlaybackSession for: $path")
        }
    }

    private fun watchAlticastService(
        api: PlayerVM.API,
        path: ObjectPath,
        remoteBitrate: Int
    ): Observable<PlaybackSession> {
        return watchApiObject(api, path, remoteBitrate)
            .map { session ->
                // Replaces the playlist with a fixed Alticast ATSC 3.0 service URI
                val uri = URI.create("alticast://atsc3:tag:trivenidigital.com,2019:atsc3/us/7034/143")

                session.mutatePlaylistURL(uri)
            }
    }

    /**
     * URI media has no loading phase: it emits Playable at once, with Empty view data already
     * marked done and a UriSession built from the media's URI.
     */
    private fun subscribeStateForUriPlayback(api: PlayerVM.API, media: PlayableMedia.Uri): Observable<State> {
        val viewData = subscribeUriViewData(api, media)
        val videoSession = VideoSession.UriSession(media.uri).observe()

        return Observable
            .combineLatest(viewData, videoSession) { viewData, videoSession ->
                State.Playable(
                    viewData = Loaded.done(viewData),
                    session = videoSession
                ) as State
            }
    }

    /**
     * Emits a single state. Only the error's cause is inspected, so an EmptyMediaPathError wrapped
     * in the UserException maps to EmptyMedia and anything else maps to Error carrying the whole
     * UserException.
     */
    fun stateForError(error: UserException): Observable<State> {
        val state = when (error.cause) {
            is EmptyMediaPathError -> State.EmptyMedia
            else -> State.Error(error)
        }

        return Observable.just(state)
    }

    // MARK: - VIEW DATA

    private fun subscribeViewData(
        api: PlayerVM.API,
        media: PlayableMedia,
        schedule: Observable<Loaded<Schedule>>
    ): Observable<out ViewData> {
        // Called from the API-object path, so in practice only the ApiObject branch runs there.
        // The Uri branch returns the same Empty data as URI playback.
        return when (media) {
            is PlayableMedia.ApiObject -> subscribeObjectViewData(api, media.objectPath, schedule)
            is PlayableMedia.Uri -> subscribeUriViewData(api, media)
        }
    }

    /**
     * Guide channels get channel data with a timeline; any recorded-airing kind gets recording
     * metadata. Every other kind throws.
     */
    private fun subscribeObjectViewData(
        api: PlayerVM.API,
        mediaPath: ObjectPath,
        schedule: Observable<Loaded<Schedule>>
    ): Observable<out ViewData> {
        val kind = mediaPath.kind

        return when {
            kind == GUIDE_CHANNEL -> subscribeViewDataForChannel(api, mediaPath, schedule)
            kind.isRecordedAiring -> subscribeViewDataForAiring(api, mediaPath)
            else -> throw IllegalArgumentException("Cannot create PlayerVM.ViewData for: $mediaPath")
        }
    }

    /**
     * Emits one ViewData.Empty holding the media and then completes.
     */
    private fun subscribeUriViewData(api: PlayerVM.API, media: PlayableMedia.Uri): Observable<out ViewData> {
        return Observable.just(ViewData.Empty(media))
    }

    // MARK: - CHANNEL

    private fun subscribeViewDataForChannel(
        api: PlayerVM.API,
        channelPath: ObjectPath,
        scheduleSource: Observable<Loaded<Schedule>>
    ): Observable<out ViewData> {
        // distinctUntilChanged on each input keeps an equal re-emission from rebuilding an
        // identical ViewData.Channel.
        val hasSurroundSound = api
            .subscribeSurroundSoundEnabled()
            .distinctUntilChanged()

        val channel = api
            .subscribeGuideChannel(channelPath)
            .distinctUntilChanged()

        // Each new Loaded schedule switches to a fresh refresh timer. Timeline errors become a
        // Loaded error instead of ending the channel view data.
        val timeline = scheduleSource
            .switchMap { loadedSchedule -> timelineForChannel(api, loadedSchedule) }
            .toLoaded(exceptionMapper = PlaybackExceptions::fromException)

        // Waits for a first value from channel, surround setting and timeline. Because the
        // timeline is a Loaded wrapper, channel data can be shown with timelineViewData null until
        // the schedule window is done.
        return Observable
            .combineLatest(channel, hasSurroundSound, timeline) { ch, hasSurroundSound, timeline ->
                ViewData.Channel(
                    channel = ch,
                    isSurroundSoundAudio = hasSurroundSound,
                    timelineViewData = when {
                        // Only a done timeline is unpacked; loading and error states both give
                        // null timeline data.
                        timeline.isDone -> ViewData.Channel.TimelineInfo(
                            timeline.value.channels,
                            timeline.value.timelines,
                            timeline.value.tunedChannels
                        )

                        else -> null
                    }
                )
            }
    }

    /**
     * Rebuilds the channel timeline on a timer, pairing the schedule window with the currently
     * tuned channel IDs and dropping unchanged results.
     */
    private fun timelineForChannel(
        api: PlayerVM.API,
        loadedSchedule: Loaded<Schedule>
    ): Observable<ViewData.Channel.TimelineInfo> {
        // interval(0, 30, MINUTES) ticks immediately and then every 30 minutes. Each tick builds a
        // new window anchored at the current time, and switchMap drops the previous tick's
        // subscriptions.
        return Observable
            .interval(0, 30, TimeUnit.MINUTES)
            .toFlowable(BackpressureStrategy.LATEST)
            .toObservable()
            .switchMap {
                when {
                    // A schedule that is not yet done yields an empty stream. Since the caller
                    // switches on every new Loaded schedule, a later done schedule starts the
                    // timer again.
                    loadedSchedule.isDone -> {
                        val schedule = loadedSchedule.value
                        // The channel range spans every channel, from index 0 to the channel
                        // count, for example 0 to 40 for a 40-channel schedule.
                        val channelRange =
                            ChannelRange(0, loadedSchedule.value.channels.size)
                        // The date window is created with a six-hour offset from now;
                        // 6.hoursToMillis() is 21,600,000 ms.
                        val dateRange = DateRange.createWithOffsetFromNow(6.hoursToMillis())

                        val channelScheduleSource = Window(channelRange, dateRange)
                            .let { window ->
                                schedule.subscribe(window)
                            }

                        val tunedChannelsSource = api.subscribeTunedChannelIDs()

                        // Either the schedule window or the tuned channel IDs changing emits a new
                        // pair, which is then mapped into TimelineInfo.
                        Observable
                            .combineLatest(channelScheduleSource, tunedChannelsSource) { viewData, tunedChannelIDs ->
                                viewData to tunedChannelIDs
                            }
                    }

                    else -> Observable.empty()
                }
            }
            .map { (viewData, tunedChannelIDs) ->
                ViewData.Channel.TimelineInfo(
                    viewData.channels,
                    viewData.timelines,
                    tunedChannelIDs
                )
            }
            .distinctUntilChanged()
    }

    // MARK: - RECORDED AIRINGS

    private fun subscribeViewDataForAiring(
        api: PlayerVM.API,
        airingPath: ObjectPath
    ): Observable<out ViewData> {
        // share() lets the show lookup, the season lookup and the final combineLatest use one
        // upstream airing subscription instead of subscribing to it separately.
        val airing = subscribeRecordedAiring(api, airingPath).share()

        // The show is re-fetched only when the airing's show path changes, not on every airing
        // update.
        val show: Observable<RecordedShowType> = airing
            .map { it.showPath }
            .distinctUntilChanged()
            .switchMap { subscribeRecordedShow(api, it) }

        // Episodes get season-aware view data and movie airings get movie view data. Sport events
        // and manual-program airings fall through to the generic show form.
        return when (airingPath.kind) {
            RECORDED_EPISODE -> subscribeViewDataForSeries(api, show, airing)
            RECORDED_MOVIE_AIRING -> subscribeViewDataForMovie(api, show, airing)
            else -> subscribeViewDataForShow(api, show, airing)
        }
    }

    /**
     * Movie view data has no season and no up-next info.
     */
    private fun subscribeViewDataForMovie(
        api: PlayerVM.API,
        show: Observable<RecordedShowType>,
        airing: Observable<RecordedAiringType>
    ): Observable<ViewData> {
        // The casts assume the show and airing really are a movie and a movie airing. A mismatch
        // throws ClassCastException inside the combiner and ends the stream with an error.
        return Observable
            .combineLatest(show, airing, api.imageURLGenerator) { m, a, i ->
                ViewData.Recording.Movie(
                    movie = m as RecordedMovie,
                    airing = a as RecordedMovieAiring,
                    urlGenerator = i
                )
            }
            .cast(ViewData::class.java)
            .distinctUntilChanged()
    }

    /**
     * Used for sport and manual-program airings: show, airing, image URLs and optional up-next
     * info, with no season.
     */
    private fun subscribeViewDataForShow(
        api: PlayerVM.API,
        show: Observable<RecordedShowType>,
        airing: Observable<RecordedAiringType>
    ): Observable<ViewData> {
        val showUpNext = subscribeUpNextAiringInfo(api, show)

        return Observable
            .combineLatest(show, airing, showUpNext, api.imageURLGenerator) { show, airing, upNext, image ->
                ViewData.Recording.Show(
                    show = show,
                    airing = airing,
                    urlGenerator = image,
                    upNextAiringInfo = upNext.orNull()
                )
            }
            .cast(ViewData::class.java)
            .distinctUntilChanged()
    }

    /**
     * Same as the show form but adds the episode's season.
     */
    private fun subscribeViewDataForSeries(
        api: PlayerVM.API,
        show: Observable<RecordedShowType>,
        airing: Observable<RecordedAiringType>
    ): Observable<ViewData> {
        // The cast is valid only because this path is taken for RECORDED_EPISODE. The season is
        // re-fetched only when the episode's season path changes.
        val season = airing
            .cast(RecordedEpisode::class.java)
            .map { it.seasonPath }
            .distinctUntilChanged()
            .switchMap { api.subscribeRecordedSeason(it) }

        val showUpNext = subscribeUpNextAiringInfo(api, show)

        // Nothing is emitted until all five sources have a value. subscribeUpNextAiringInfo emits
        // absent when there is no up-next, so it does not block this.
        return Observable
            .combineLatest(show, airing, season, showUpNext, api.imageURLGenerator) { show, airing, season, upNext, image ->
                ViewData.Recording.Show(
                    show = show,
                    airing = airing,
                    season = season,
                    urlGenerator = image,
                    upNextAiringInfo = upNext.orNull()
                )
            }
            .cast(ViewData::class.java)
            .distinctUntilChanged()
    }

    /**
     * Maps each recorded-airing kind to its API call and widens the result to RecordedAiringType.
     * A non-airing path throws IllegalArgumentException.
     */
    private fun subscribeRecordedAiring(
        api: PlayerVM.API,
        airingPath: ObjectPath
    ): Observable<RecordedAiringType> {
        val airingSource: Observable<out RecordedAiringType> = when (airingPath.kind) {
            RECORDED_EPISODE -> api.subscribeRecordedEpisode(airingPath)
            RECORDED_MOVIE_AIRING -> api.subscribeRecordedMovieAiring(airingPath)
            RECORDED_SPORT_EVENT -> api.subscribeRecordedSportEvent(airingPath)
            RECORDED_MANUAL_PROGRAM_AIRING -> api.subscribeRecordedManualProgramAiring(airingPath)
            else -> throw IllegalArgumentException("Path is not a Recorded Airing: $airingPath")
        }

        return airingSource.cast(RecordedAiringType::class.java)
    }

    /**
     * Maps each recorded-show kind to its API call. A path of any other kind throws
     * IllegalArgumentException.
     */
    private fun subscribeRecordedShow(
        api: PlayerVM.API,
        showPath: ObjectPath
    ): Observable<out RecordedShowType> {
        val showSource: Observable<out RecordedShowType> = when (showPath.kind) {
            RECORDED_SERIES -> api.subscribeRecordedSeries(showPath)
            RECORDED_MOVIE -> api.subscribeRecordedMovie(showPath)
            RECORDED_SPORT -> api.subscribeRecordedSport(showPath)
            RECORDED_MANUAL_PROGRAM -> api.subscribeRecordedManualProgram(showPath)
            else -> throw IllegalArgumentException("Path is not a Recorded Show: $showPath")
        }

        return showSource
    }

    /**
     * Follows the show's up-next path to the airing it names and derives UpNextAiringInfo from it;
     * a new show emission cancels the previous lookup.
     */
    private fun subscribeUpNextAiringInfo(
        api: PlayerVM.API,
        show: Observable<RecordedShowType>
    ): Observable<Optional<ViewData.Recording.Show.UpNextAiringInfo>> {
        return show
            .map {
                // Series, sport, manual program and movie expose an up-next path; any other show
                // type is treated as having none.
                Optional.fromNullable(
                    when (it) {
                        is RecordedSeries -> it.userInfo.upNext.orNull()
                        is RecordedSport -> it.userInfo.upNext.orNull()
                        is RecordedManualProgram -> it.userInfo.upNext.orNull()
                        is RecordedMovie -> it.userInfo.upNext.orNull()
                        else -> null
                    }
                )
            }
            .switchMap { upNextPath ->
                if (upNextPath.isPresent) {
                    // The up-next path must be a recorded-airing kind, or subscribeRecordedAiring
                    // throws and the up-next stream errors.
                    return@switchMap subscribeRecordedAiring(api, upNextPath.get())
                        .switchMap { upNextForAiring(api, it) }
                } else {
                    // Emitting absent right away lets the combining callers proceed when a show
                    // has no up-next airing.
                    return@switchMap Observable.just(Optional.absent<ViewData.Recording.Show.UpNextAiringInfo>())
                }
            }
    }

    /**
     * Only episodes produce up-next info, because the info needs a season. For example, when the
     * up-next airing is a movie airing the result is absent, so upNextAiringInfo ends up null even
     * though the show had an up-next path.
     */
    private fun upNextForAiring(
        api: PlayerVM.API,
        airing: RecordedAiringType
    ): Observable<Optional<ViewData.Recording.Show.UpNextAiringInfo>> {
        return when (airing) {
            is RecordedEpisode -> {
                api
                    .subscribeRecordedSeason(airing.seasonPath)
                    .map { Optional.fromNullable(it) }
            }

            else -> {
                Observable.just(Optional.absent<RecordedSeason>())
            }
        }.map { optionalSeason ->
            when {
                // Present only when a season value came through; the info pairs the up-next airing
                // with that season.
                optionalSeason.isPresent -> {
                    Optional.of(
                        ViewData.Recording.Show.UpNextAiringInfo(
                            airing,
                            optionalSeason.get()
                        )
                    )
                }

                else -> Optional.absent()
            }
        }

    }

    private const val SHOULD_USE_ALTICAST_HACK = true
}
