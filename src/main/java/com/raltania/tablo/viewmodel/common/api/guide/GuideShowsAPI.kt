/*
 * Exposes guide show operations (look up a show, list its airings, change its recording schedule)
 * and routes each one by the kind of show path it is given. The `create` factory returns an
 * anonymous implementation whose overrides each call the matching method on `it.api` inside
 * `usingOpenTablo` or `usingOpenTabloCompletable`. The three generic helpers at the end switch on
 * `ObjectPath.kind` to pick the series, movie, sport or manual program variant, so callers can
 * handle any show path without knowing its kind. Paths of any other kind fail:
 * `subscribeGuideShow` throws at call time, while the other two helpers return an error stream.
 */
package com.raltania.tablo.viewmodel.common.api.guide

import com.raltania.tablo.model.api.data.Fulfillable
import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList
import com.raltania.tablo.model.objects.guide.GuideEpisode
import com.raltania.tablo.model.objects.guide.GuideManualProgram
import com.raltania.tablo.model.objects.guide.GuideManualProgramAiring
import com.raltania.tablo.model.objects.guide.GuideMovie
import com.raltania.tablo.model.objects.guide.GuideMovieAiring
import com.raltania.tablo.model.objects.guide.GuideSeason
import com.raltania.tablo.model.objects.guide.GuideSeries
import com.raltania.tablo.model.objects.guide.GuideSport
import com.raltania.tablo.model.objects.guide.GuideSportEvent
import com.raltania.tablo.model.objects.guide.ShowScheduleInfo
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.types.GuideAiringType
import com.raltania.tablo.model.objects.types.GuideShowType
import com.raltania.tablo.viewmodel.APIProvider
import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.common.options.show.ShowScheduleRule

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

// Guide (shows)
@Suppress("UNCHECKED_CAST")
abstract class GuideShowsAPI(provider: TabloProvider) : APIProvider(provider){
    companion object {
        /**
         * Builds the implementation used at run time. Each override passes its arguments through
         * unchanged to `it.api`, so the abstract methods below add no behaviour of their own
         * beyond being run through the provider's open Tablo.
         */
        fun create(provider: TabloProvider) = object : GuideShowsAPI(provider) {
            override fun subscribeGuideSeries(seriesPath: ObjectPath): Observable<GuideSeries> {
                return usingOpenTablo {
                    it.api.subscribeGuideSeries(seriesPath)
                }
            }

            override fun subscribeGuideSport(sportPath: ObjectPath): Observable<GuideSport> {
                return usingOpenTablo {
                    it.api.subscribeGuideSport(sportPath)
                }
            }

            override fun subscribeGuideMovie(moviePath: ObjectPath): Observable<GuideMovie> {
                return usingOpenTablo {
                    it.api.subscribeGuideMovie(moviePath)
                }
            }

            override fun subscribeGuideManualProgram(programPath: ObjectPath): Observable<GuideManualProgram> {
                return usingOpenTablo {
                    it.api.subscribeGuideManualProgram(programPath)
                }
            }

            // The schedule updates call `it.api.updateGuideSeries` and `it.api.updateGuideSport`
            // with a rule already in API form; the conversion from `ShowScheduleRule` happens in
            // `updateGuideShowSchedule`.
            override fun updateGuideSeriesSchedule(seriesPath: ObjectPath, rule: ShowScheduleInfo.ScheduleRule): Observable<GuideSeries> {
                return usingOpenTablo {
                    it.api.updateGuideSeries(seriesPath, rule)
                }
            }

            override fun updateGuideSportSchedule(sportPath: ObjectPath, rule: ShowScheduleInfo.ScheduleRule): Observable<GuideSport> {
                return usingOpenTablo {
                    it.api.updateGuideSport(sportPath, rule)
                }
            }

            // Deletion goes through the `Completable` variant of the wrapper because the API call
            // yields no show object.
            override fun deleteGuideManualProgram(programPath: ObjectPath): Completable {
                return usingOpenTabloCompletable {
                    it.api.deleteGuideManualProgram(programPath)
                }
            }

            // Series airings come back grouped into a sectioned list of seasons holding episodes,
            // unlike the flat lists returned for movies, sports and manual programs.
            override fun subscribeGuideEpisodesForSeries(seriesPath: ObjectPath): Observable<FulfilledSectionedList<GuideSeason, GuideEpisode>> {
                return usingOpenTablo {
                    it.api.subscribeGuideEpisodesForSeries(seriesPath)
                }
            }

            override fun subscribeGuideMovieAiringsForMovie(moviePath: ObjectPath): Observable<FulfilledList<GuideMovieAiring>> {
                return usingOpenTablo {
                    it.api.subscribeGuideMovieAiringsForMovie(moviePath)
                }
            }

            override fun subscribeGuideSportEventsForSport(sportPath: ObjectPath): Observable<FulfilledList<GuideSportEvent>> {
                return usingOpenTablo {
                    it.api.subscribeGuideSportEventsForSport(sportPath)
                }
            }

            override fun subscribeGuideManualProgramAiringsForProgram(programPath: ObjectPath): Observable<FulfilledList<GuideManualProgramAiring>> {
                return usingOpenTablo {
                    it.api.subscribeGuideManualProgramAiringsForProgram(programPath)
                }
            }

        }
    }

    /**
     * One subscription per show kind; `subscribeGuideShow` chooses among these four by path kind.
     */
    abstract fun subscribeGuideSeries(seriesPath: ObjectPath): Observable<GuideSeries>
    abstract fun subscribeGuideSport(sportPath: ObjectPath): Observable<GuideSport>
    abstract fun subscribeGuideMovie(moviePath: ObjectPath): Observable<GuideMovie>
    abstract fun subscribeGuideManualProgram(programPath: ObjectPath): Observable<GuideManualProgram>

    /**
     * Only series and sports have a show-level schedule update; manual programs can only be
     * deleted.
     */
    abstract fun updateGuideSeriesSchedule(seriesPath: ObjectPath, rule: ShowScheduleInfo.ScheduleRule): Observable<GuideSeries>
    abstract fun updateGuideSportSchedule(sportPath: ObjectPath, rule: ShowScheduleInfo.ScheduleRule): Observable<GuideSport>
    abstract fun deleteGuideManualProgram(programPath: ObjectPath): Completable

    /**
     * Back `subscribeGuideAiringsForShow`, one per show kind.
     */
    abstract fun subscribeGuideEpisodesForSeries(seriesPath: ObjectPath): Observable<FulfilledSectionedList<GuideSeason, GuideEpisode>>
    abstract fun subscribeGuideMovieAiringsForMovie(moviePath: ObjectPath): Observable<FulfilledList<GuideMovieAiring>>
    abstract fun subscribeGuideSportEventsForSport(sportPath: ObjectPath): Observable<FulfilledList<GuideSportEvent>>
    abstract fun subscribeGuideManualProgramAiringsForProgram(programPath: ObjectPath): Observable<FulfilledList<GuideManualProgramAiring>>

    /**
     * Each branch returns a different element type, so `cast(GuideShowType::class.java)` first
     * gives them one common type, then `map` narrows to `ShowType`. That last cast is unchecked,
     * so the caller must pick a `ShowType` that fits the kind, for example `GuideSeries` for a
     * `GUIDE_SERIES` path.
     */
    fun <ShowType : GuideShowType> subscribeGuideShow(showPath: ObjectPath): Observable<ShowType> {
        // An unsupported kind throws here, synchronously at call time, before any subscription
        // exists.
        return when (showPath.kind) {
            ObjectKind.GUIDE_SERIES -> subscribeGuideSeries(showPath)
            ObjectKind.GUIDE_MOVIE -> subscribeGuideMovie(showPath)
            ObjectKind.GUIDE_SPORT -> subscribeGuideSport(showPath)
            ObjectKind.GUIDE_MANUAL_PROGRAM -> subscribeGuideManualProgram(showPath)
            else -> throw IllegalArgumentException("Failed to subscribe to GuideShow: $showPath")
        }.cast(GuideShowType::class.java).map { it as ShowType }
    }

    /**
     * Unlike `subscribeGuideShow`, an unsupported kind is reported as an error on the returned
     * stream rather than thrown. Every branch casts its list to `Fulfillable<AiringType>` without
     * a check, so `AiringType` is not verified against the path kind.
     */
    fun <AiringType : GuideAiringType> subscribeGuideAiringsForShow(showPath: ObjectPath): Observable<Fulfillable<AiringType>> {
        return when (showPath.kind) {
            ObjectKind.GUIDE_SERIES -> subscribeGuideEpisodesForSeries(showPath).map { it as Fulfillable<AiringType> }
            ObjectKind.GUIDE_MOVIE -> subscribeGuideMovieAiringsForMovie(showPath).map { it as Fulfillable<AiringType> }
            ObjectKind.GUIDE_SPORT -> subscribeGuideSportEventsForSport(showPath).map { it as Fulfillable<AiringType> }
            ObjectKind.GUIDE_MANUAL_PROGRAM -> subscribeGuideManualProgramAiringsForProgram(showPath).map { it as Fulfillable<AiringType> }
            else -> Observable.error(IllegalStateException("Given path is not a show: $showPath"))
        }
    }


    /**
     * Each branch is turned into an `Observable`, and `ignoreElements` discards any updated show
     * it emits. The caller therefore sees only completion or an error. For example, a movie path
     * always errors, and a sport path completes once its update stream completes.
     */
    fun updateGuideShowSchedule(showPath: ObjectPath, targetSchedule: ShowScheduleRule): Completable {
        return when (showPath.kind) {
            // Series -> Update series schedule
            ObjectKind.GUIDE_SERIES -> updateGuideSeriesSchedule(showPath, targetSchedule.toApiRule())
            // Movies -> Cannot be scheduled at the show level
            ObjectKind.GUIDE_MOVIE -> Observable.error(IllegalStateException("Guide movies cannot be scheduled at the show level"))
            // Sport -> Update sport schedule
            ObjectKind.GUIDE_SPORT -> updateGuideSportSchedule(showPath, targetSchedule.toApiRule())
            // Manual programs have no schedule rule to update. `NONE` means removing the program.
            // Any other rule becomes `Observable.empty()`, which completes at once without calling
            // the API.
            ObjectKind.GUIDE_MANUAL_PROGRAM -> {
                // `toObservable` lets the deletion `Completable` share the `Observable` type of
                // the other branches before `ignoreElements` turns it back into a completion.
                if (targetSchedule == ShowScheduleRule.NONE) {
                    // Program -> If we're setting NONE schedule, the program is being deleted
                    deleteGuideManualProgram(showPath).toObservable()
                } else {
                    // Any other schedule is not handled here
                    Observable.empty()
                }
            }
            else -> Observable.error(IllegalStateException("Given path is not a show: $showPath"))
        }.ignoreElements()
    }
}
