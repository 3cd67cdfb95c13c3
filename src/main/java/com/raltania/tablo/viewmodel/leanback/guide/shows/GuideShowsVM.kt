/*
 * Builds the state stream for a screen that lists guide shows filtered by show type, schedule
 * state, qualifier, channel, genre and star rating. Config carries those filters and can be
 * written to and read from a Parcel. onCreateStateSource turns the filters into query options,
 * picks one of five APIProvider subscriptions by show type, and combines each result with the
 * image URL generator into sectioned element view data. Results pass through toLoaded; loading
 * emissions are dropped, and each remaining one becomes an Error state or a Ready state. A Ready
 * state also carries quick jump bar items, made by walking a fixed alphabet against the letter
 * sections.
 */
package com.raltania.tablo.viewmodel.leanback.guide.shows

import android.os.Parcel
import android.os.Parcelable
import com.google.common.base.Optional
import com.google.common.collect.Lists
import com.raltania.common.platform.Platform
import com.raltania.common.platform.PlatformFeature
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList
import com.raltania.tablo.model.objects.guide.GuideGenre
import com.raltania.tablo.model.objects.guide.GuideShow
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.paths.lists.sectioned.GuideShowsSectionedListPath
import com.raltania.tablo.model.objects.paths.queryoptions.ChannelQueryOption
import com.raltania.tablo.model.objects.paths.queryoptions.GenreQueryOption
import com.raltania.tablo.model.objects.paths.queryoptions.MaxStarRatingMovieQueryOption
import com.raltania.tablo.model.objects.paths.queryoptions.MinStarRatingMovieQueryOption
import com.raltania.tablo.model.objects.paths.queryoptions.QualifierQueryOption
import com.raltania.tablo.model.objects.paths.queryoptions.QueryOption
import com.raltania.tablo.model.objects.paths.queryoptions.ScheduleQueryOption
import com.raltania.tablo.model.objects.paths.queryoptions.UnratedStarRatingMovieQueryFilter
import com.raltania.tablo.model.pvr.ImageURLGenerator
import com.raltania.tablo.model.shared.types.LetterSection
import com.raltania.tablo.viewmodel.common.BreadCrumb
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.TabloProvider
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.kotlin.extensions.toLoaded
import com.raltania.tablo.viewmodel.leanback.guide.GuideShowElementViewData
import com.raltania.tablo.viewmodel.quickjumpbar.QuickJumpBarItemViewData
import com.raltania.tablo.viewmodel.types.SectionedList
import io.reactivex.rxjava3.core.Observable

/**
 * ViewModel for viewing and filtering guide shows.
 */
class GuideShowsVM(val api: APIProvider, val config: Config) : StatefulViewModel<GuideShowsVM.State>() {
    /**
     * The view model reaches data only through this class. Each subscribe method yields a stream
     * of fulfilled lists sectioned by LetterSection, so another implementation can be passed to
     * the primary constructor.
     */
    abstract class APIProvider {
        abstract fun subscribeGuideShows(vararg queryOptions: QueryOption): Observable<FulfilledSectionedList<LetterSection, GuideShow>>
        abstract fun subscribePrimeTimeGuideShows(vararg queryOptions: QueryOption): Observable<FulfilledSectionedList<LetterSection, GuideShow>>
        abstract fun subscribeSeriesShows(vararg queryOptions: QueryOption): Observable<FulfilledSectionedList<LetterSection, GuideShow>>
        abstract fun subscribeMoviesShows(vararg queryOptions: QueryOption): Observable<FulfilledSectionedList<LetterSection, GuideShow>>
        abstract fun subscribeSportsShows(vararg queryOptions: QueryOption): Observable<FulfilledSectionedList<LetterSection, GuideShow>>
        abstract val imageURLGenerator: Observable<ImageURLGenerator>

        abstract fun didOpen(): Observable<Any>

        companion object {
            // In the default implementation, every member first resolves tablo.tablo and then
            // flat-maps into the matching api call. The query options are forwarded unchanged
            // except in the prime time case.
            fun createProvider(tablo: TabloProvider): APIProvider {
                return object : APIProvider() {
                    override fun subscribeGuideShows(vararg queryOptions: QueryOption): Observable<FulfilledSectionedList<LetterSection, GuideShow>> =
                            tablo.tablo.flatMapObservable { tablo -> tablo.api.subscribeGuideShowsSectionedList(*queryOptions) }

                    /**
                     * Prime time has no endpoint of its own. It reuses the general guide shows
                     * list and appends QualifierQueryOption.PRIMETIME after the caller's options,
                     * so [NEW] becomes [NEW, PRIMETIME], and a configured qualifier is sent
                     * alongside it.
                     */
                    override fun subscribePrimeTimeGuideShows(vararg queryOptions: QueryOption): Observable<FulfilledSectionedList<LetterSection, GuideShow>> =
                            tablo.tablo.flatMapObservable { tablo -> tablo.api.subscribeGuideShowsSectionedList(*(queryOptions.toList() + QualifierQueryOption.PRIMETIME).toTypedArray()) }


                    override fun subscribeSeriesShows(vararg queryOptions: QueryOption): Observable<FulfilledSectionedList<LetterSection, GuideShow>> =
                            tablo.tablo.flatMapObservable { tablo -> tablo.api.subscribeGuideSeriesSectionedList(*queryOptions) }

                    override fun subscribeMoviesShows(vararg queryOptions: QueryOption): Observable<FulfilledSectionedList<LetterSection, GuideShow>> =
                            tablo.tablo.flatMapObservable { tablo -> tablo.api.subscribeGuideMoviesSectionedList(*queryOptions) }

                    override fun subscribeSportsShows(vararg queryOptions: QueryOption): Observable<FulfilledSectionedList<LetterSection, GuideShow>> =
                            tablo.tablo.flatMapObservable { tablo -> tablo.api.subscribeGuideSportsSectionedList(*queryOptions) }

                    /**
                     * As a getter, this builds a new observable on each read, so the two reads in
                     * onCreateStateSource create two separate chains.
                     */
                    override val imageURLGenerator: Observable<ImageURLGenerator>
                        get() = tablo.tablo.flatMapObservable { tablo -> tablo.api.imageURLGenerator }

                    override fun didOpen(): Observable<Any> =
                            tablo.tablo.flatMapObservable { it.didOpen() }
                }
            }
        }
    }

    /**
     * Each field is nullable, and null means that no query option is produced for it. In the
     * parcel, each field takes a presence int (0 or 1), followed by the value only when present.
     * allowUnrated is stored as 1 or 0.
     */
    data class RatingFilter(
            val minRating: Int? = null,
            val maxRating: Int? = null,
            val allowUnrated: Boolean? = null
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Example: RatingFilter(minRating = 3, maxRating = null, allowUnrated = false) writes the
         * ints 1, 3, 0, 1, 0.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            if (minRating == null)
                dest.writeInt(0)
            else {
                dest.writeInt(1)
                dest.writeInt(minRating)
            }

            if (maxRating == null)
                dest.writeInt(0)
            else {
                dest.writeInt(1)
                dest.writeInt(maxRating)
            }

            if (allowUnrated == null)
                dest.writeInt(0)
            else {
                dest.writeInt(1)
                dest.writeInt(if (allowUnrated) 1 else 0)
            }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<RatingFilter> {
                override fun createFromParcel(source: Parcel): RatingFilter {
                    // Kotlin evaluates arguments in the order they are written, so each presence
                    // flag is read just before its value, mirroring writeToParcel. Reordering
                    // these arguments would misread the parcel.
                    return RatingFilter(
                            minRating = if (source.readInt() == 0) null else source.readInt(),
                            maxRating = if (source.readInt() == 0) null else source.readInt(),
                            allowUnrated = if (source.readInt() == 0) null else source.readInt() != 0
                    )
                }

                override fun newArray(size: Int): Array<out RatingFilter?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * The parcel holds only the channel path, written with writeParcelable, which also records its
     * class. It is read back with this class's class loader.
     */
    data class ChannelFilter(val channelPath: ObjectPath) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(channelPath, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<ChannelFilter> {
                override fun createFromParcel(source: Parcel): ChannelFilter {
                    // The !! throws if the parcel yields null. writeToParcel always writes the
                    // non-null channelPath.
                    return ChannelFilter(source.readParcelable<ObjectPath>(ChannelFilter::class.java.classLoader)!!)
                }

                override fun newArray(size: Int): Array<out ChannelFilter?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * This is parceled the same way as ChannelFilter, holding only the genre.
     * queryOptionsForFilters sends only genre.parameter.
     */
    data class GenreFilter(val genre: GuideGenre) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(genre, flags)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<GenreFilter> {
                override fun createFromParcel(source: Parcel): GenreFilter {
                    return GenreFilter(source.readParcelable<GuideGenre>(GenreFilter::class.java.classLoader)!!)
                }

                override fun newArray(size: Int): Array<out GenreFilter?> = arrayOfNulls(size)
            }
        }
    }

    data class Config @JvmOverloads constructor(
            val breadcrumb: BreadCrumb,
            val showTypeFilter: ShowTypeFilter = ShowTypeFilter.ALL,
            val scheduleStateFilter: ScheduleStateFilter = ScheduleStateFilter.ALL,
            val qualifierFilter: QualifierFilter = QualifierFilter.ALL,
            val channelFilter: ChannelFilter? = null,
            val genreFilter: GenreFilter? = null,
            val ratingFilter: RatingFilter? = null) :
            Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The breadcrumb is written directly rather than through writeParcelable, so no class
            // name precedes it. The reader must therefore call BreadCrumb.CREATOR itself, as
            // createFromParcel does.
            breadcrumb.writeToParcel(dest, flags)
            // Enums are stored by name, so valueOf on read must find the same constant. A renamed
            // constant makes it throw IllegalArgumentException.
            dest.writeString(showTypeFilter.name)
            dest.writeString(scheduleStateFilter.name)
            dest.writeString(qualifierFilter.name)

            if (channelFilter == null)
                dest.writeInt(0)
            else {
                dest.writeInt(1)
                channelFilter.writeToParcel(dest, flags)
            }

            if (genreFilter == null)
                dest.writeInt(0)
            else {
                dest.writeInt(1)
                genreFilter.writeToParcel(dest, flags)
            }

            if (ratingFilter == null)
                dest.writeInt(0)
            else {
                dest.writeInt(1)
                ratingFilter.writeToParcel(dest, flags)
            }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Config> {
                override fun createFromParcel(source: Parcel): Config {
                    // The read order must match writeToParcel field for field. Each optional
                    // filter checks its presence int before delegating to that filter's CREATOR.
                    return Config(
                            breadcrumb = BreadCrumb.CREATOR.createFromParcel(source),
                            showTypeFilter = ShowTypeFilter.valueOf(source.readString()!!),
                            scheduleStateFilter = ScheduleStateFilter.valueOf(source.readString()!!),
                            qualifierFilter = QualifierFilter.valueOf(source.readString()!!),
                            channelFilter = if (source.readInt() == 0) null else ChannelFilter.CREATOR.createFromParcel(source),
                            genreFilter = if (source.readInt() == 0) null else GenreFilter.CREATOR.createFromParcel(source),
                            ratingFilter = if (source.readInt() == 0) null else RatingFilter.CREATOR.createFromParcel(source)
                    )
                }

                override fun newArray(size: Int): Array<out Config?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * This selects which APIProvider subscription onCreateStateSource uses. ALL maps to
     * subscribeGuideShows.
     */
    enum class ShowTypeFilter {
        ALL,
        PRIMETIME,
        TV_SHOWS,
        MOVIES,
        SPORTS
    }

    /**
     * For both ScheduleStateFilter and QualifierFilter, ALL (or null) adds no query option. The
     * other values each map to specific options in queryOptionsForFilters.
     */
    enum class ScheduleStateFilter {
        ALL,
        SCHEDULED,
        CONFLICTED
    }

    enum class QualifierFilter {
        ALL,
        NEW,
        LIVE,
        PREMIERING
    }

    /**
     * Error carries the UserException from a failed load. Ready carries the show sections together
     * with the quick jump bar items.
     */
    sealed class State {
        object Loading : State()
        data class Ready(val viewData: GuideShowsViewData) : State()
        data class Error(val error: UserException) : State()
    }

    /**
     * This wraps a TabloProvider with APIProvider.createProvider, so callers need not build a
     * provider.
     */
    constructor(tablo: TabloProvider, config: Config) : this(APIProvider.createProvider(tablo), config)

    /**
     * Hands the base class api.didOpen() as its reloader. In the default provider, this forwards
     * the resolved tablo's didOpen emissions.
     */
    override fun onCreateStateReloader(): Observable<Any> {
        return api.didOpen()
    }

    /**
     * Config is read once per call. Filters that change later take effect only when this source is
     * built again.
     */
    override fun onCreateStateSource(): Observable<State> {
        val queryOptions = queryOptionsForFilters(
                scheduleState = config.scheduleStateFilter,
                qualifierFilter = config.qualifierFilter,
                channelFilter = config.channelFilter,
                genreFilter = config.genreFilter,
                ratingFilter = config.ratingFilter
        )

        // Because this when is used as an expression, it must cover every ShowTypeFilter. A new
        // constant needs its own branch here.
        val shows = when (config.showTypeFilter) {
            ShowTypeFilter.ALL -> api.subscribeGuideShows(*queryOptions)
            ShowTypeFilter.PRIMETIME -> api.subscribePrimeTimeGuideShows(*queryOptions)
            ShowTypeFilter.TV_SHOWS -> api.subscribeSeriesShows(*queryOptions)
            ShowTypeFilter.MOVIES -> api.subscribeMoviesShows(*queryOptions)
            ShowTypeFilter.SPORTS -> api.subscribeSportsShows(*queryOptions)
        }

        // The section list is rebuilt whenever either the show list or the image URL generator
        // emits. Each element gets its section letter wrapped in an Optional (absent when null)
        // and the latest generator.
        val showsSource = Observable
                .combineLatest(shows, api.imageURLGenerator) { showList, imageURLGenerator ->
                    SectionedList.fromFulfilledSectionedList(showList) { letter, show -> GuideShowElementViewData(show, Optional.fromNullable<LetterSection>(letter), imageURLGenerator) }
                }

        // The second imageURLGenerator input is ignored in the combiner. Its effect is that no
        // state emits until it has emitted once, and each later emission re-emits a state for the
        // latest load. distinctUntilChanged then drops states equal by equals to the previous one.
        return Observable
                .combineLatest(
                        showsSource
                                .toLoaded()
                                // Only finished or failed loads are turned into states.
                                .filter { !it.isLoading },
                        api.imageURLGenerator
                ) { loadedState, _ ->
                    when {
                        loadedState.isLoading -> {
                            State.Loading
                        }
                        // A failed load becomes State.Error holding the load's error.
                        loadedState.isError -> {
                            State.Error(loadedState.error)
                        }
                        else -> {
                            // The jump bar items are derived from the same section list that the
                            // Ready state shows.
                            val quickJumpBarItemViewData = createQuickJumpBarItemViewData(loadedState.value)
                            State.Ready(GuideShowsViewData(loadedState.value, quickJumpBarItemViewData))
                        }
                    }
                }
                .distinctUntilChanged()
    }

    companion object {
        /**
         * The value is chosen once, when the companion is initialised: 1000 ms when the platform
         * reports FAST_PROCESSOR, otherwise 5000 ms.
         */
        private val STATE_THROTTLE_MS = if (Platform.currentPlatform().supportsFeature(PlatformFeature.FAST_PROCESSOR))
            1000L
        else
            5000L

        // NOTE ending with # for non-alpha characters
        private val QUICK_JUMP_BAR_ALPHABET: CharArray =
                "abcdefghijklmnopqrstuvwxyz#".toCharArray()


        /**
         * The output order is qualifier, channel and genre (each only if set), then the schedule
         * options, then the rating options. Example: SCHEDULED, NEW, genre G and minRating 3 give
         * [NEW, GenreQueryOption(G.parameter), SCHEDULED, ManualProgramStateQueryOption.ALL,
         * MinStarRatingMovieQueryOption(3)]. With every input null or ALL, the array is empty.
         */
        private fun queryOptionsForFilters(
                scheduleState: ScheduleStateFilter?,
                qualifierFilter: QualifierFilter?,
                channelFilter: ChannelFilter?,
                genreFilter: GenreFilter?,
                ratingFilter: RatingFilter?
        ): Array<QueryOption> {

            val scheduleStateOption = when (scheduleState) {
                ScheduleStateFilter.CONFLICTED -> listOf<QueryOption>(ScheduleQueryOption.CONFLICTED)
                // SCHEDULED sends two options, pairing ScheduleQueryOption.SCHEDULED with
                // ManualProgramStateQueryOption.ALL, while CONFLICTED sends only one.
                ScheduleStateFilter.SCHEDULED -> listOf<QueryOption>(
                        ScheduleQueryOption.SCHEDULED,
                        GuideShowsSectionedListPath.ManualProgramStateQueryOption.ALL
                )
                else -> listOf<QueryOption>()
            }

            val qualifierOption = when (qualifierFilter) {
                null,
                QualifierFilter.ALL -> null
                QualifierFilter.PREMIERING -> QualifierQueryOption.PREMIERING
                QualifierFilter.LIVE -> QualifierQueryOption.LIVE
                QualifierFilter.NEW -> QualifierQueryOption.NEW
            }

            val channelFilterOption = channelFilter?.let { ChannelQueryOption(it.channelPath) }
            val genreFilterOption = genreFilter?.let { GenreQueryOption(it.genre.parameter) }
            // Each rating field maps to its option independently. A RatingFilter whose fields are
            // all null yields the same empty list as a null filter.
            val ratingFilterOptions = ratingFilter?.let {
                listOfNotNull(
                        it.minRating?.let { MinStarRatingMovieQueryOption(it) },
                        it.maxRating?.let { MaxStarRatingMovieQueryOption(it) },
                        it.allowUnrated?.let { UnratedStarRatingMovieQueryFilter(it) }
                )
            } ?: listOf()

            return listOfNotNull(
                    qualifierOption,
                    channelFilterOption,
                    genreFilterOption
            ).plus(scheduleStateOption).plus(ratingFilterOptions).toTypedArray()
        }

        /**
         * The result always has one item per alphabet character (27 in total). A character is
         * backed by section data when the next unconsumed section's value equals it, and otherwise
         * by the plain character. This requires sections in alphabet order with these exact
         * lowercase values. A section that matches no remaining character leaves the index in
         * place, so later sections are never matched.
         */
        private fun createQuickJumpBarItemViewData(showSectionedList: SectionedList<LetterSection, GuideShowElementViewData>): List<QuickJumpBarItemViewData> {
            val quickJumpBarItems = Lists.newArrayList<QuickJumpBarItemViewData>()
            var sectionIndex = 0

            for (character in QUICK_JUMP_BAR_ALPHABET) {
                val alphaCharacterString = character.toString()
                // Sections are sorted, so the next unmatched section is the only candidate for this letter
                val sectionData = if (sectionIndex < showSectionedList.sectionCount && showSectionedList.getSection(sectionIndex).value!!.value == alphaCharacterString) {
                    // The post-increment consumes the matched section, so the next character is
                    // compared with the following section.
                    val section = showSectionedList.getSection(sectionIndex++).value
                    section
                } else null

                if (sectionData != null)
                    quickJumpBarItems.add(QuickJumpBarItemViewData.from(sectionData))
                else
                    quickJumpBarItems.add(QuickJumpBarItemViewData.from(alphaCharacterString))
            }

            return quickJumpBarItems
        }
    }
}
