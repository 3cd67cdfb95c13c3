/*
 * Turns the date-sectioned list of upcoming airings into Loading, Empty, Ready or Error states for
 * the screen. subscribeViewData takes each airing list, collects the show and channel paths of the
 * airings that have loaded, and switches to a combined subscription of those shows and channels
 * plus the image URL generator. createFlattenedAiringList then joins every airing to its show and
 * channel and gives each date section a formatted header. onCreateStateSource maps the loaded
 * results to states and drops repeats, and the base class gets the didOpen stream as its reloader.
 */
package com.raltania.tablo.viewmodel.leanback.guide.comingsoon

import com.google.common.base.Optional
import com.raltania.tablo.model.api.data.Fulfilled
import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList
import com.raltania.tablo.model.objects.guide.GuideAiring
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.guide.GuideShow
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.pvr.ImageURLGenerator
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.model.shared.types.DateSection
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import com.raltania.tablo.viewmodel.kotlin.extensions.toLoaded
import com.raltania.tablo.viewmodel.localization.LocalizedString
import com.raltania.tablo.viewmodel.recordings.recent.DateSectionViewData
import com.raltania.tablo.viewmodel.types.SectionedList
import io.reactivex.rxjava3.core.Observable

/**
 * View model for the coming soon screen: the scheduled airings of the guide by date, as Loading,
 * Empty, Ready or Error.
 */
class ComingSoonAiringsVM(private val api: APIProvider) : StatefulViewModel<ComingSoonAiringsVM.State>() {
    sealed class State {
        data class Empty(val title: LocalizedString, val details: LocalizedString) : State()
        data class Ready(val viewData: ComingSoonAiringsViewData) : State()
        data class Error(val error: UserException) : State()
        object Loading : State()
    }

    /**
     * The view model reads all of its data through these five streams, so a test can supply its
     * own implementation instead of a live recorder connection.
     */
    interface APIProvider {
        fun didOpen(): Observable<Any>
        fun getImageURLGenerator(): Observable<ImageURLGenerator>
        fun subscribeComingSoonAirings(): Observable<FulfilledSectionedList<DateSection, GuideAiring>>
        fun subscribeGuideShows(paths: List<ObjectPath>): Observable<FulfilledList<GuideShow>>
        fun subscribeGuideChannels(paths: List<ObjectPath>): Observable<FulfilledList<GuideChannel>>

        companion object {
            // Forwards every call to the given object's API; shows and channels are fetched by
            // path with their class as the type token.
            fun createFromTablo(tablo: Tablo) = object : APIProvider {
                override fun didOpen() = tablo.didOpen()

                override fun getImageURLGenerator() = tablo.api.getImageURLGenerator()

                override fun subscribeComingSoonAirings() = tablo.api.subscribeComingSoonAirings()

                override fun subscribeGuideShows(paths: List<ObjectPath>) = tablo.api
                    .subscribeFulfilledCollection<GuideShow, FulfilledList<GuideShow>>(paths, GuideShow::class.java)

                override fun subscribeGuideChannels(paths: List<ObjectPath>) = tablo.api
                    .subscribeFulfilledCollection<GuideChannel, FulfilledList<GuideChannel>>(paths, GuideChannel::class.java)
            }
        }
    }

    /**
     * Lets callers pass the recorder object directly; the provider that forwards to it is built
     * here.
     */
    constructor(tablo: Tablo) : this(APIProvider.createFromTablo(tablo))

    /**
     * Fixed two-level breadcrumb, the same for every state.
     */
    val titleBreadcrumb = listOf(
        LocalizedString("Scheduled"),
        LocalizedString("Coming Soon"))

    override fun onCreateStateReloader() = api.didOpen()

    /**
     * Loading is emitted first through concat; filtering the loading values out of toLoaded keeps
     * it from being sent a second time. distinctUntilChanged relies on the data-class equality of
     * the states, so rebuilding identical view data emits nothing.
     */
    override fun onCreateStateSource(): Observable<State> = Observable.concat(
        Observable.just(State.Loading),
        subscribeViewData()
            .toLoaded()
            .filter { !it.isLoading }
            .map {
                // The error branch comes first because the value is read only when there is no
                // error.
                when {
                    it.isError -> State.Error(it.error)
                    // Chosen when the airing list reports isEmpty, in which case the fixed title
                    // and details text are shown instead of the list.
                    it.value.airingList.isEmpty() -> State.Empty(
                        LocalizedString("No Upcoming Recordings"),
                        LocalizedString("Airings you schedule to record are listed here.")
                    )
                    else -> State.Ready(it.value)
                }
            }
            .distinctUntilChanged()
    )

    /**
     * The airings arrive first; the shows and channels they name are then subscribed by path, and
     * a new airing list drops the previous subscriptions.
     */
    private fun subscribeViewData(): Observable<ComingSoonAiringsViewData> = api.subscribeComingSoonAirings()
        .map { sectionedList ->
            SectionedList.fromFulfilledSectionedList(sectionedList) { section, airing ->
                GuideAiringHolder(airing, Optional.fromNullable(section.value))
            }
        }
        .distinctUntilChanged()
        .switchMap { airingList ->
            val loadedAirings = airingList.flatMap { it.elements }
                .filter { it.guideAiringLoaded.isDone }
                .map { it.guideAiringLoaded.value }
            // Only airings whose load is done give paths. distinct and sorted make the request
            // depend on the set of paths alone, so the same airings in a different order or
            // repeated ask for the same list.
            val showPaths = loadedAirings.map { it.showPath }.distinct().sorted()
            val channelPaths = loadedAirings.map { it.airingInfo.channelPath }.distinct().sorted()

            // combineLatest waits until shows, channels and the URL generator have each emitted
            // once; after that any new emission from one of them rebuilds the whole flattened
            // list.
            Observable.combineLatest(
                api.subscribeGuideShows(showPaths),
                api.subscribeGuideChannels(channelPaths),
                api.getImageURLGenerator()
            ) { shows, channels, imageURLGenerator ->
                ComingSoonAiringsViewData(createFlattenedAiringList(airingList, shows, channels, imageURLGenerator))
            }
        }
        .distinctUntilChanged()

    /**
     * Walks the sections in order, pairing each airing holder with its show and channel where both
     * are known.
     */
    private fun createFlattenedAiringList(
        airingList: SectionedList<DateSection, GuideAiringHolder>,
        shows: FulfilledList<GuideShow>,
        channels: FulfilledList<GuideChannel>,
        imageURLGenerator: ImageURLGenerator
    ): SectionedList<DateSectionViewData, GuideFlattenedAiringViewData> {
        // Lookup maps keyed by path; if two entries share a path, the later one wins.
        val showMap = mutableMapOf<ObjectPath, Fulfilled<GuideShow>>()
        shows.forEach { showMap[it.path] = it }
        val channelMap = mutableMapOf<ObjectPath, Fulfilled<GuideChannel>>()
        channels.forEach { channelMap[it.path] = it }

        val dates = mutableListOf<DateSectionViewData>()
        val items = mutableListOf<List<GuideFlattenedAiringViewData>>()
        for (section in airingList) {
            items.add(section.elements.map { holder ->
                val airing = if (holder.guideAiringLoaded.isDone) holder.guideAiringLoaded.value else null
                val show = airing?.let { showMap[it.showPath] }
                val channel = airing?.let { channelMap[it.airingInfo.channelPath] }
                // Both are needed for the full variant. For example, a loaded airing whose show is
                // in the map but whose channel is not falls through to the holder-only create.
                if (show != null && channel != null) {
                    GuideFlattenedAiringViewData.create(holder, show, channel, imageURLGenerator)
                } else {
                    GuideFlattenedAiringViewData.create(holder, imageURLGenerator)
                }
            })
            // Dates and items are added in the same pass, so index i of dates heads the items at
            // index i in the returned SectionedList.
            val date = section.value.value
            dates.add(DateSectionViewData(date, LocalizedString(DisplayFormatter.formattedDateNoYear(date, true))))
        }
        return SectionedList(dates, items)
    }
}
