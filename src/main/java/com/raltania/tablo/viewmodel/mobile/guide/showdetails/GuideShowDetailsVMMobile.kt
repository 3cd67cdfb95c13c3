/*
 * Builds the mobile show-details state for one guide show. The state stream starts with Loading.
 * It then pairs the show's airings, grouped by season, with the show record to give Loaded, and
 * turns a stream error into Error. The kind of showPath picks which show type and airing type are
 * requested; kinds other than series, sport, movie and manual program raise
 * IllegalArgumentException. The show's schedule action is made once, while airing actions are made
 * on request and cached in a map that is synchronized on. Their enabled state is bound each time
 * bindings are set up.
 */
package com.raltania.tablo.viewmodel.mobile.guide.showdetails

import com.google.common.base.Optional
import com.raltania.rx.kotlin.extensions.log
import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.kotlin.extensions.rx.switchCombineLatest
import com.raltania.tablo.model.objects.guide.GuideEpisode
import com.raltania.tablo.model.objects.guide.GuideManualProgram
import com.raltania.tablo.model.objects.guide.GuideManualProgramAiring
import com.raltania.tablo.model.objects.guide.GuideMovie
import com.raltania.tablo.model.objects.guide.GuideMovieAiring
import com.raltania.tablo.model.objects.guide.GuideSeries
import com.raltania.tablo.model.objects.guide.GuideSport
import com.raltania.tablo.model.objects.guide.GuideSportEvent
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.pvr.ImageURLGenerator
import com.raltania.tablo.viewmodel.action.VMAction1
import com.raltania.tablo.viewmodel.common.LoadResult
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.common.actions.UpdateGuideAiringScheduleAction
import com.raltania.tablo.viewmodel.common.actions.UpdateGuideShowScheduleAction
import com.raltania.tablo.viewmodel.common.api.guide.showdetails.GuideShowDetailsAPI
import com.raltania.tablo.viewmodel.common.api.guide.showdetails.GuideShowDetailsVMErrors
import com.raltania.tablo.viewmodel.common.api.guide.showdetails.GuideShowDetailsVMSources
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsViewData
import com.raltania.tablo.viewmodel.common.options.show.ShowScheduleRule
import com.raltania.tablo.viewmodel.leanback.guide.Season
import com.raltania.tablo.viewmodel.types.SectionedList
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable

class GuideShowDetailsVMMobile(
        val api: GuideShowDetailsAPI,
        val showPath: ObjectPath
): StatefulViewModel<GuideShowDetailsVMMobile.State>() {

    /**
     * Builds the API from the provider, so callers only need a provider and the show's path.
     */
    constructor(
            provider: TabloProvider,
            showPath: ObjectPath
    ): this(GuideShowDetailsAPI.createFromTablo(provider), showPath)

    /**
     * Cache of schedule actions keyed by airing path. updateScheduleActionForAiring fills it,
     * onSetupBindings reads it and onCleared empties it; every access locks on the map itself.
     */
    private val updateAiringScheduleActions: MutableMap<ObjectPath, VMAction1<Boolean, Void>> = mutableMapOf()

    /**
     * Made once when the view model is built, and always tied to showPath.
     */
    val updateShowScheduleAction: VMAction1<ShowScheduleRule, Void> =
            UpdateGuideShowScheduleAction.createAction(
                    api.guideShowsAPI,
                    showPath
            )

    protected override fun onSetupBindings(disposable: CompositeDisposable) {
        super.onSetupBindings(disposable)

        // Each action whose binding is added with the unary plus goes into one composite, which is
        // then handed to the disposable passed in.
        disposable.add(compositeDisposable {

            +UpdateGuideShowScheduleAction.bindActionEnabled(
                    api.guideShowsAPI,
                    showPath,
                    updateShowScheduleAction
            )

            // The lock keeps the iteration from clashing with updateScheduleActionForAiring adding
            // entries. Only airing actions cached when this runs are bound here; an action created
            // later is not bound by this call.
            synchronized (updateAiringScheduleActions) {
                updateAiringScheduleActions.forEach { (airingPath, updateScheduleAction) ->
                    +UpdateGuideAiringScheduleAction.bindActionEnabled(
                            api.guideAiringsAPI,
                            airingPath,
                            updateScheduleAction
                    )
                }
            }
        })
    }

    protected override fun onCleared() {
        super.onCleared()

        // After clearing, a later request for an airing gets a newly created action rather than
        // the old one.
        synchronized (updateAiringScheduleActions) {
            updateAiringScheduleActions.clear()
        }
    }

    /**
     * Returns one shared action per airing path. The first call for path A creates and stores it,
     * and a second call for A returns that same instance. The whole lookup-or-create runs under
     * the lock, so two threads cannot both create an action for A.
     */
    fun updateScheduleActionForAiring(airingPath: ObjectPath): VMAction1<Boolean, Void> {
        synchronized (updateAiringScheduleActions) {
            var result = updateAiringScheduleActions.get(airingPath)
            if (result != null) {
                return result
            }
            else {
                result = UpdateGuideAiringScheduleAction.createAction(
                        api.guideAiringsAPI,
                        airingPath
                )
                updateAiringScheduleActions[airingPath] = result
                return result
            }
        }
    }

    override fun onCreateStateSource(): Observable<State> {
        // concat places Loading ahead of any Loaded or Error. onErrorReturn turns the first error
        // into a single Error state, and the stream ends there.
        return Observable.concat(
                State.Loading(showPath).observe(),
                subscribeShowData().map<State> { State.Loaded(showPath, it) }.onErrorReturn {
                    State.Error(showPath, GuideShowDetailsVMErrors.fromThrowable(it))
                }
        )
    }

    private fun subscribeShowData(): Observable<GuideShowData> {
        // The lambda receives each airing list together with the options value and returns an
        // observable of show data. The show data is built with the airing list it was given, and
        // null is passed as the last createFrom argument.
        return switchCombineLatest(subscribeAiringSectionedList(),
                // Show options are never loaded here, so this source always emits absent.
                Observable.just(Optional.absent<ShowOptionsViewData>()))
                { airingSectionedList, optShowOptionsViewData ->

                    when (showPath.kind) {
                        // Each branch states the show type in its lambda parameters, which fixes
                        // the type subscribeShowData loads. The with block brings
                        // GuideShowDetailsVMSources' members into scope so they can be called on
                        // api.
                        ObjectKind.GUIDE_SERIES -> with(GuideShowDetailsVMSources) { api.subscribeShowData(
                                showPath,
                                { series: GuideSeries, imageURLGenerator: ImageURLGenerator ->
                                    GuideShowData.createFrom(series, airingSectionedList, imageURLGenerator, null)
                                }
                        ) }

                        ObjectKind.GUIDE_SPORT -> with(GuideShowDetailsVMSources) { api.subscribeShowData(
                                showPath,
                                { sport: GuideSport, imageURLGenerator: ImageURLGenerator ->
                                    GuideShowData.createFrom(sport, airingSectionedList, imageURLGenerator, null)
                                }
                        ) }

                        ObjectKind.GUIDE_MOVIE -> with(GuideShowDetailsVMSources) { api.subscribeShowData(
                                showPath,
                                { movie: GuideMovie, imageURLGenerator: ImageURLGenerator ->
                                    GuideShowData.createFrom(movie, airingSectionedList, imageURLGenerator, null)
                                }
                        ) }

                        // Manual programs follow the same pattern as the other kinds, using
                        // GuideManualProgram as the show type.
                        ObjectKind.GUIDE_MANUAL_PROGRAM -> with(GuideShowDetailsVMSources) { api.subscribeShowData(
                                showPath,
                                { program: GuideManualProgram, imageURLGenerator: ImageURLGenerator ->
                                    GuideShowData.createFrom(program, airingSectionedList, imageURLGenerator, null)
                                }
                        ) }

                        else -> throw IllegalArgumentException("Given ObjectPath is not a Show")
                    }
                }
                .log("subscribeShowData")
    }

    /**
     * Picks the airing type from the show kind: series use episodes, sports use sport events,
     * movies use movie airings and manual programs use manual program airings. Each airing and its
     * channel become one GuideAiringData, which is listed under its Season inside a LoadResult.
     */
    private fun subscribeAiringSectionedList(): Observable<SectionedList<Season, LoadResult<GuideAiringData>>> {
        return when (showPath.kind) {
            ObjectKind.GUIDE_SERIES -> with(GuideShowDetailsVMSources) {
                api.subscribeAiringSectionedList<GuideEpisode, GuideAiringData>(showPath) { airing, channel -> GuideAiringData.createFrom(airing, channel) }
            }

            ObjectKind.GUIDE_SPORT -> with(GuideShowDetailsVMSources) {
                api.subscribeAiringSectionedList<GuideSportEvent, GuideAiringData>(showPath) { airing, channel -> GuideAiringData.createFrom(airing, channel) }
            }

            ObjectKind.GUIDE_MOVIE -> with(GuideShowDetailsVMSources) {
                api.subscribeAiringSectionedList<GuideMovieAiring, GuideAiringData>(showPath) { airing, channel -> GuideAiringData.createFrom(airing, channel) }
            }

            ObjectKind.GUIDE_MANUAL_PROGRAM -> with(GuideShowDetailsVMSources) {
                api.subscribeAiringSectionedList<GuideManualProgramAiring, GuideAiringData>(showPath) { airing, channel -> GuideAiringData.createFrom(airing, channel) }
            }

            else -> throw IllegalArgumentException("Given ObjectPath is not an Airing")
        }
    }

    /**
     * Every state carries the show path, so an observer can tell which show a state refers to.
     */
    sealed class State {

        abstract val showPath: ObjectPath

        /**
         * Always the first state emitted by onCreateStateSource.
         */
        data class Loading(
                override val showPath: ObjectPath
        ): State()


        /**
         * Emitted once for each show data value built from the current airing list.
         */
        data class Loaded(
                override val showPath: ObjectPath,
                val showData: GuideShowData
        ): State()


        /**
         * Holds the error converted by GuideShowDetailsVMErrors.fromThrowable; no state follows it
         * in this stream.
         */
        data class Error(
                override val showPath: ObjectPath,
                val userException: UserException
        ): State()


        /**
         * onCreateStateSource never builds this state.
         */
        data class Deleted(
                override val showPath: ObjectPath
        ): State()
    }
}
