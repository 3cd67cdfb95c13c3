/*
 * Turns a selected guide airing path into a stream of UI states: Empty when nothing is selected,
 * otherwise Loading followed by Ready or Error. fetch and clearAiring push into a BehaviorSubject,
 * and onCreateStateSource switchMaps over it, so a new selection disposes the previous pipeline.
 * For a path it subscribes to the airing by its kind, then to that airing's show by the show
 * path's kind, then to a poster image URI, and builds the matching AiringDetails variant. That
 * variant is re-emitted every 60 seconds with a freshly computed relative display time. All data
 * comes through the abstract API, and failures at each stage are wrapped in typed exceptions
 * before becoming a UserException.
 */
package com.raltania.tablo.viewmodel.leanback.livetv

import com.google.common.base.Optional
import com.raltania.rx.kotlin.extensions.mapError
import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.model.objects.guide.AiringScheduleState
import com.raltania.tablo.model.objects.guide.GuideEpisode
import com.raltania.tablo.model.objects.guide.GuideManualProgram
import com.raltania.tablo.model.objects.guide.GuideManualProgramAiring
import com.raltania.tablo.model.objects.guide.GuideMovie
import com.raltania.tablo.model.objects.guide.GuideMovieAiring
import com.raltania.tablo.model.objects.guide.GuideSeason
import com.raltania.tablo.model.objects.guide.GuideSeries
import com.raltania.tablo.model.objects.guide.GuideSport
import com.raltania.tablo.model.objects.guide.GuideSportEvent
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.shared.FilmRating
import com.raltania.tablo.model.objects.shared.ImageInfo
import com.raltania.tablo.model.objects.shared.StarRating
import com.raltania.tablo.model.objects.types.GuideAiringType
import com.raltania.tablo.model.objects.types.GuideShowType
import com.raltania.tablo.viewmodel.APIProvider
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import com.raltania.tablo.viewmodel.formatters.EpisodeDetailsFormatter
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers
import com.raltania.tablo.viewmodel.localization.Localizable
import com.raltania.tablo.viewmodel.localization.LocalizedString

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject

import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * The internal constructor accepts any API implementation; the secondary constructor below builds
 * the default one from a TabloProvider.
 */
class LiveTVDetailsVM internal constructor(private val api: API)
  : StatefulViewModel<LiveTVDetailsVM.State>() {

  companion object {
    /**
     * 60 seconds, i.e. 60000 ms, used as the period of every details re-emission interval.
     */
    private val RELATIVE_DISPLAY_TIME_UPDATE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(60)
  }

  constructor(provider: TabloProvider): this(API.create(provider))

  sealed class State {
    object Empty: State()
    data class Loading(val airingPath: ObjectPath): State()
    data class Ready(val airingDetails: AiringDetails): State()
    data class Error(val userException: UserException): State()
  }

  /**
   * One variant per supported airing kind. relativeDisplayTime is built empty and filled in by the
   * interval ticks in the create*Details methods.
   */
  sealed class AiringDetails {
    abstract val airingPath: ObjectPath
    abstract val showPath: ObjectPath
    abstract val posterImageURI: URI?

    data class Episode(
      override val airingPath: ObjectPath,
      override val showPath: ObjectPath,
      val showTitle: String,
      val airingTitle: String,
      val description: String?,
      val relativeDisplayTime: Localizable,
      val scheduleState: AiringScheduleState,
      val qualifiers: Qualifiers,
      val originalAirDate: String?,
      override val posterImageURI: URI? = null
    ): AiringDetails()

    data class SportEvent(
      override val airingPath: ObjectPath,
      override val showPath: ObjectPath,
      val showTitle: String,
      val airingTitle: String,
      val description: String?,
      val relativeDisplayTime: Localizable,
      val scheduleState: AiringScheduleState,
      val qualifiers: Qualifiers,
      override val posterImageURI: URI? = null
    ): AiringDetails()

    /**
     * Title, description, ratings and release year come from the movie (the show), while schedule
     * and qualifiers come from the airing.
     */
    data class MovieAiring(
      override val airingPath: ObjectPath,
      override val showPath: ObjectPath,
      val movieTitle: String,
      val description: String?,
      val filmRating: FilmRating?,
      val starRating: StarRating?,
      val releaseYear: Int?,
      val relativeDisplayTime: Localizable,
      val scheduleState: AiringScheduleState,
      val qualifiers: Qualifiers,
      override val posterImageURI: URI? = null
    ): AiringDetails()

    /**
     * Unlike the other variants this one has no description.
     */
    data class ManualProgramAiring(
      override val airingPath: ObjectPath,
      override val showPath: ObjectPath,
      val showTitle: String,
      val airingTitle: String,
      val relativeDisplayTime: Localizable,
      val scheduleState: AiringScheduleState,
      val qualifiers: Qualifiers,
      override val posterImageURI: URI? = null
    ): AiringDetails()

  }

  /**
   * Thrown for failures of the show stream; the data class equality compares path and cause.
   */
  data class ShowLoadError(
    val showPath: ObjectPath,
    val source: Throwable?
  ): RuntimeException("Failed to load show: $showPath", source)

  data class AiringLoadError(
    val airingPath: ObjectPath,
    val source: Throwable?
  ): RuntimeException("Failed to load airing: $airingPath", source)

  /**
   * Covers failures after both airing and show loaded: image URI generation, season loading,
   * details building, or a type cast mismatch.
   */
  data class AiringDetailsContentError(
    val airingPath: ObjectPath,
    val showPath: ObjectPath,
    val source: Throwable?
  ): RuntimeException(
    "Failed to generate AiringDetails content for: airing=$airingPath, show=$showPath", source
  )

  /**
   * Starts absent, so the first state produced is Empty. Being a BehaviorSubject, it gives a new
   * subscriber the latest selection.
   */
  private val sourceAiringPathProperty = BehaviorSubject.createDefault(Optional.absent<ObjectPath>())

  /**
   * switchMap disposes the previous path's pipeline, including its interval timers, whenever a new
   * Optional arrives.
   */
  override fun onCreateStateSource(): Observable<State> {
    return sourceAiringPathProperty.switchMap {
      optionalPath ->

      if (!optionalPath.isPresent) {
        State.Empty.observe()
      } else {
        subscribeStateForAiringPath(optionalPath.get())
      }
    }
  }

  /**
   * Reloading is driven by whatever api.didOpen() emits.
   */
  override fun onCreateStateReloader(): Observable<Any> {
    return api.didOpen()
  }

  /**
   * The subject does not filter duplicates, so fetching the same path again emits it again and
   * restarts the pipeline from Loading.
   */
  fun fetch(airingPath: ObjectPath) {
    sourceAiringPathProperty.onNext(Optional.fromNullable(airingPath))
  }

  /**
   * Emits absent, which switches the state back to Empty and drops the current pipeline.
   */
  fun clearAiring() {
    sourceAiringPathProperty.onNext(Optional.absent())
  }

  /**
   * Builds the state sequence for one airing. Because concat subscribes to contentStates only
   * after the loading observable completes, Loading comes before any content or error state.
   */
  private fun subscribeStateForAiringPath(airingPath: ObjectPath): Observable<State> {
    val loadingState = State.Loading(airingPath).observe()
    // An unsupported kind yields an error stream, which is wrapped as AiringLoadError and ends as
    // State.Error.
    val airingStream: Observable<out GuideAiringType> = when (airingPath.kind) {
      ObjectKind.GUIDE_EPISODE ->
        api.subscribeGuideEpisode(airingPath)
      ObjectKind.GUIDE_SPORT_EVENT ->
        api.subscribeGuideSportEvent(airingPath)
      ObjectKind.GUIDE_MOVIE_AIRING ->
        api.subscribeGuideMovieAiring(airingPath)
      ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING ->
        api.subscribeGuideManualProgramAiring(airingPath)
      else ->
        Observable.error(IllegalStateException("Cannot load airing of unknown type: $airingPath"))
    }

    // The airing mapError sits before the switchMap, so show and content errors are not re-wrapped
    // as AiringLoadError. Each new airing emission drops the previous show subscription and loads
    // the show for that airing's showPath.
    val contentStates: Observable<State> = airingStream
      .mapError { AiringLoadError(airingPath, it) }
      .switchMap { airing ->
        val showPath = airing.showPath
        val showStream: Observable<out GuideShowType> = when (showPath.kind) {
          ObjectKind.GUIDE_SERIES ->
            api.subscribeGuideSeries(showPath)
          ObjectKind.GUIDE_SPORT ->
            api.subscribeGuideSport(showPath)
          ObjectKind.GUIDE_MOVIE ->
            api.subscribeGuideMovie(showPath)
          ObjectKind.GUIDE_MANUAL_PROGRAM ->
            api.subscribeGuideManualProgram(showPath)
          else ->
            Observable.error(IllegalStateException("Cannot load show of unknown type: $showPath"))
        }
        // Errors here become ShowLoadError; each show emission is paired with the airing that
        // requested it.
        showStream
          .mapError { ShowLoadError(showPath, it) }
          .map { show -> Pair(airing, show) }
      }
      .switchMap { (airing, show) -> subscribeContentStates(airing, show) }
      .onErrorReturn { State.Error(userExceptionForError(it)) }

    // onErrorReturn emits one Error state and then completes, so after an error nothing more
    // arrives until a new path is selected or a reload happens.
    return Observable.concat(loadingState, contentStates)
  }

  /**
   * The poster URI is resolved first, and each URI emission rebuilds the details.
   * distinctUntilChanged drops a Ready state that is equal, by data class equality, to the
   * previous one, e.g. a tick whose relative time did not change.
   */
  private fun subscribeContentStates(
    airing: GuideAiringType,
    show: GuideShowType
  ): Observable<State> {
    return Observable.defer {
      subscribeImageURI(posterImageInfoForShow(show))
        .switchMap { posterImageURI ->
          createAiringDetails(airing, show, posterImageURI.orNull())
        }
        .mapError { error ->
          AiringDetailsContentError(airing.path, show.path, error)
        }
        .map { it -> State.Ready(it) }
        .distinctUntilChanged()
    }
  }

  /**
   * A null ImageInfo yields a single absent value, so details are still built without a poster.
   * The map to URI? widens the type so Optional.fromNullable accepts it.
   */
  private fun subscribeImageURI(imageInfo: ImageInfo?): Observable<Optional<URI>> {
    return imageInfo?.let {
      api.generateImageURI(imageInfo)
        .map<URI?> { it }
        .map { Optional.fromNullable(it) }
    } ?: Observable.just(Optional.absent())
  }

  /**
   * The poster is the show's thumbnail image, not an image of the airing.
   */
  private fun posterImageInfoForShow(guideShow: GuideShowType): ImageInfo? {
    return guideShow.thumbnailImage.orNull()
  }

  /**
   * The casts assume the show kind matches the airing kind, e.g. an episode with a series. A
   * mismatch throws ClassCastException inside defer, which reaches subscribers as an error and is
   * wrapped as AiringDetailsContentError.
   */
  private fun createAiringDetails(
    airing: GuideAiringType,
    show: GuideShowType,
    posterImageURI: URI?
  ): Observable<AiringDetails> {
    return Observable.defer {
      when (airing.path.kind) {
        ObjectKind.GUIDE_EPISODE ->
          createEpisodeDetails(airing as GuideEpisode, show as GuideSeries, posterImageURI)
        ObjectKind.GUIDE_SPORT_EVENT ->
          createSportEventDetails(airing as GuideSportEvent, show as GuideSport, posterImageURI)
        ObjectKind.GUIDE_MOVIE_AIRING ->
          createMovieAiringDetails(airing as GuideMovieAiring, show as GuideMovie, posterImageURI)
        ObjectKind.GUIDE_MANUAL_PROGRAM_AIRING ->
          createManualProgramAiringDetails(
            airing as GuideManualProgramAiring, show as GuideManualProgram, posterImageURI
          )
        else ->
          Observable.error(
            IllegalStateException("Cannot create airing details for unknown airing type: ${airing.path.kind}")
          )
      }.map { it as AiringDetails }
    }
  }

  /**
   * Loads the season to format the episode title. If formattedEpisodeTitle gives absent, the
   * weekday title of the airing is used. Each season emission restarts the interval.
   */
  private fun createEpisodeDetails(
    episode: GuideEpisode,
    show: GuideSeries,
    posterImageURI: URI?
  ): Observable<AiringDetails.Episode> {
    // The first switchMap builds the static fields once per season; the second re-emits copies
    // with only relativeDisplayTime replaced.
    return Observable.defer {
      api.subscribeGuideSeason(episode.seasonPath)
        .switchMap { season ->
          val episodeTitle = EpisodeDetailsFormatter.formattedEpisodeTitle(episode, season)
            .orNull() ?: AiringDetailsFormatter.weekdayTitleForAiring(episode)

          AiringDetails.Episode(
            airingPath = episode.path,
            showPath = show.path,
            showTitle = show.title,
            airingTitle = episodeTitle,
            description = episode.plot.orNull(),
            relativeDisplayTime = LocalizedString.empty(),
            scheduleState = AiringScheduleState.fromAiringSchedule(episode.scheduleInfo),
            qualifiers = Qualifiers.fromAiringQualifiers(episode.qualifiers),
            originalAirDate = episode.originalAirDate.orNull()?.let { DisplayFormatter.formattedDate(it, false) },
            posterImageURI = posterImageURI
          ).observe()
        }
        .switchMap { details ->
          // Re-emit the details periodically so the relative display time stays current
          Flowable.interval(0L, RELATIVE_DISPLAY_TIME_UPDATE_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .onBackpressureLatest()
            .toObservable()
            .map {
              // Computed from the captured episode at each tick; interval's zero initial delay
              // means the first copy is emitted immediately rather than after 60 seconds.
              val relativeDisplayTime =
                  AiringDetailsFormatter.relativeDisplayTime(episode)
              details.copy(relativeDisplayTime = relativeDisplayTime)
            }
        }
    }

  }

  /**
   * Optional.or takes its fallback as a value, so the weekday title is computed even when the
   * event has its own title.
   */
  private fun createSportEventDetails(
    event: GuideSportEvent,
    show: GuideSport,
    posterImageURI: URI?
  ): Observable<AiringDetails.SportEvent> {
    // Same tick pattern as episodes, but there is no season lookup, so the interval starts as soon
    // as the base details are emitted.
    return Observable.defer {
      AiringDetails.SportEvent(
        airingPath = event.path,
        showPath = show.path,
        showTitle = show.title,
        airingTitle = event.title.or(AiringDetailsFormatter.weekdayTitleForAiring(event)),
        description = event.plot.orNull(),
        relativeDisplayTime = LocalizedString.empty(),
        scheduleState = AiringScheduleState.fromAiringSchedule(event.scheduleInfo),
        qualifiers = Qualifiers.fromAiringQualifiers(event.qualifiers),
        posterImageURI = posterImageURI
      ).observe()
        .switchMap { details ->
          Flowable.interval(0L, RELATIVE_DISPLAY_TIME_UPDATE_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .onBackpressureLatest()
            .toObservable()
            .map {
              // Computed from the event, not the show, because timing belongs to the airing.
              val relativeDisplayTime =
                  AiringDetailsFormatter.relativeDisplayTime(event)
              details.copy(relativeDisplayTime = relativeDisplayTime)
            }
        }
    }
  }

  /**
   * Builds movie details without any extra lookup; only the tick recomputes the airing's relative
   * time.
   */
  private fun createMovieAiringDetails(
    airing: GuideMovieAiring,
    movie: GuideMovie,
    posterImageURI: URI?
  ): Observable<AiringDetails.MovieAiring> {
    return Observable.defer {
      AiringDetails.MovieAiring(
        airingPath = airing.path,
        showPath = movie.path,
        movieTitle = movie.title,
        description = movie.plot.orNull(),
        filmRating = movie.filmRating.orNull(),
        starRating = movie.starRating.orNull(),
        releaseYear = movie.releaseYear.orNull(),
        relativeDisplayTime = LocalizedString.empty(),
        scheduleState = AiringScheduleState.fromAiringSchedule(airing.scheduleInfo),
        qualifiers = Qualifiers.fromAiringQualifiers(airing.qualifiers),
        posterImageURI = posterImageURI
      ).observe()
        .switchMap { details ->
          Flowable.interval(0L, RELATIVE_DISPLAY_TIME_UPDATE_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .onBackpressureLatest()
            .toObservable()
            .map {
              // Uses the airing rather than the movie, since the movie has no schedule here.
              val relativeDisplayTime = AiringDetailsFormatter.relativeDisplayTime(airing)
              details.copy(relativeDisplayTime = relativeDisplayTime)
            }
        }
    }
  }

  /**
   * The title falls back to the weekday title just as sport events do, and is computed eagerly in
   * the same way.
   */
  private fun createManualProgramAiringDetails(
    airing: GuideManualProgramAiring,
    program: GuideManualProgram,
    posterImageURI: URI?
  ): Observable<AiringDetails.ManualProgramAiring> {
    return Observable.defer {
      AiringDetails.ManualProgramAiring(
        airingPath = airing.path,
        showPath = program.path,
        showTitle = program.title,
        airingTitle = airing.title.or(AiringDetailsFormatter.weekdayTitleForAiring(airing)),
        relativeDisplayTime = LocalizedString.empty(),
        scheduleState = AiringScheduleState.fromAiringSchedule(airing.scheduleInfo),
        qualifiers = Qualifiers.fromAiringQualifiers(airing.qualifiers),
        posterImageURI = posterImageURI
      ).observe()
        .switchMap { details ->
          Flowable.interval(0L, RELATIVE_DISPLAY_TIME_UPDATE_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .onBackpressureLatest()
            .toObservable()
            .map {
              // Recomputed every 60 seconds from the captured airing, just as the other kinds do.
              val relativeDisplayTime = AiringDetailsFormatter.relativeDisplayTime(airing)
              details.copy(relativeDisplayTime = relativeDisplayTime)
            }
        }
    }

  }

  /**
   * Every error that ends the content stream passes through here, whether wrapped or raw.
   */
  private fun userExceptionForError(error: Throwable): UserException = UserExceptions.fromException(error)

  /**
   * Data source for the view model. Each subscribe method is looked up by ObjectKind in
   * subscribeStateForAiringPath and createEpisodeDetails, and create returns the TabloProviderAPI
   * implementation.
   */
  abstract class API internal constructor(provider: TabloProvider): APIProvider(provider) {
    companion object {
      internal fun create(provider: TabloProvider): API {
        return TabloProviderAPI(provider)
      }
    }

    // Turns image metadata into a URI; its emissions drive rebuilding of the details through
    // switchMap.
    abstract fun generateImageURI(imageInfo: ImageInfo): Observable<URI>

    abstract fun subscribeGuideEpisode(episodePath: ObjectPath): Observable<GuideEpisode>
    // Used only for episodes, to format the episode title from the episode and its season.
    abstract fun subscribeGuideSeason(seasonPath: ObjectPath): Observable<GuideSeason>
    abstract fun subscribeGuideSeries(showPath: ObjectPath): Observable<GuideSeries>

    abstract fun subscribeGuideSport(sportPath: ObjectPath): Observable<GuideSport>
    abstract fun subscribeGuideSportEvent(sportEventPath: ObjectPath): Observable<GuideSportEvent>

    abstract fun subscribeGuideMovie(moviePath: ObjectPath): Observable<GuideMovie>
    abstract fun subscribeGuideMovieAiring(moviePath: ObjectPath): Observable<GuideMovieAiring>

    abstract fun subscribeGuideManualProgram(guideManualProgramPath: ObjectPath): Observable<GuideManualProgram>
    abstract fun subscribeGuideManualProgramAiring(guideManualProgramPath: ObjectPath): Observable<GuideManualProgramAiring>

  }

}
