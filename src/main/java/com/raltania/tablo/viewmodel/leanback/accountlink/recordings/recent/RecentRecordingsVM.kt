/*
 * Builds the screen state for recently recorded airings as a stream: Loading comes first, then
 * whatever states ContentSources.subscribeState derives from the APIProvider. APIProvider hides
 * the Tablo device API behind one-shot reads, live subscriptions, an open signal and an image URL
 * generator, so the view model can be built from a Tablo or from any other implementation. The
 * didOpen stream is handed to the base class as the state reloader.
 */
package com.raltania.tablo.viewmodel.leanback.accountlink.recordings.recent

import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.recorded.RecordedAiring
import com.raltania.tablo.model.objects.recorded.RecordedChannel
import com.raltania.tablo.model.objects.recorded.RecordedShow
import com.raltania.tablo.model.pvr.ImageURLGenerator
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.model.shared.types.DateSection
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.localization.LocalizedString
import com.raltania.tablo.viewmodel.recordings.recent.RecentRecordingsViewData
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

class RecentRecordingsVM : StatefulViewModel<RecentRecordingsVM.State>
{
    /**
     * Each emitted state is exactly one of these: Empty with a title and details, Ready with view
     * data, Error with a user-facing exception, or Loading.
     */
    sealed class State
    {
        data class Empty(val title: LocalizedString, val details: LocalizedString) : State()
        data class Ready(val viewData: RecentRecordingsViewData) : State()
        data class Error(val userError: UserException) : State()
        object Loading : State()
    }

    // API Provider

    interface APIProvider
    {
        // General

        fun didOpen(): Observable<Any>
        fun getImageURLGenerator(): Observable<ImageURLGenerator>

        // Collections

        fun subscribeRecentRecordedAirings(): Observable<FulfilledSectionedList<DateSection, RecordedAiring>>

        // Individual Fetching

        fun readRecordedShows(paths: List<ObjectPath>): Single<FulfilledList<RecordedShow>>
        fun readRecordedChannels(paths: List<ObjectPath>): Single<FulfilledList<RecordedChannel>>

        // Live Subscriptions

        fun subscribeRecordedShows(paths: List<ObjectPath>): Observable<FulfilledList<RecordedShow>>
        fun subscribeRecordedChannels(paths: List<ObjectPath>): Observable<FulfilledList<RecordedChannel>>

        companion object
        {
            // Adapts a Tablo to APIProvider by forwarding each call to tablo or tablo.api and
            // casting the generic collection results to typed lists.
            fun createFromTablo(tablo: Tablo) = object : APIProvider
            {
                override fun didOpen() = tablo.didOpen()

                override fun getImageURLGenerator() = tablo.api.getImageURLGenerator()

                override fun subscribeRecentRecordedAirings() = tablo.api.subscribeRecentRecordedAirings()

                // Skips emissions until one reports isFulfilled and returns that one as a Single.
                // If the source completes without a fulfilled list, the Single fails with
                // NoSuchElementException.
                override fun readRecordedShows(paths: List<ObjectPath>) = tablo.api
                    .readFulfilledCollection<RecordedShow, FulfilledList<RecordedShow>>(paths, RecordedShow::class.java)
                    .filter { it.isFulfilled }
                    .map { it as FulfilledList<RecordedShow> }
                    .firstOrError()

                override fun readRecordedChannels(paths: List<ObjectPath>) = tablo.api
                    .readFulfilledCollection<RecordedChannel, FulfilledList<RecordedChannel>>(paths, RecordedChannel::class.java)
                    .filter { it.isFulfilled }
                    .map { it as FulfilledList<RecordedChannel> }
                    .firstOrError()

                // Unlike readRecordedShows, there is no isFulfilled filter here, so every emission
                // is cast and passed on.
                override fun subscribeRecordedShows(paths: List<ObjectPath>) = tablo.api
                    .subscribeFulfilledCollection<RecordedShow, FulfilledList<RecordedShow>>(paths, RecordedShow::class.java)
                    .map { it as FulfilledList<RecordedShow> }

                override fun subscribeRecordedChannels(paths: List<ObjectPath>) = tablo.api
                    .subscribeFulfilledCollection<RecordedChannel, FulfilledList<RecordedChannel>>(paths, RecordedChannel::class.java)
                    .map { it as FulfilledList<RecordedChannel> }
            }
        }
    }

    // View Model

    override fun onCreateStateReloader() = api.didOpen()

    /**
     * concat subscribes to ContentSources only after the just(Loading) source completes, which it
     * does at once. So Loading always reaches observers before any content state.
     */
    override fun onCreateStateSource() = Observable.concat(
        Observable.just(State.Loading),
        ContentSources.subscribeState(api)
    )

    // Members

    private val api: APIProvider

    /**
     * Fixed two-level breadcrumb of Recordings, then Recent.
     */
    val titleBreadcrumb = listOf(
        LocalizedString("Recordings"),
        LocalizedString("Recent"))

    // Constructors

    constructor(api: APIProvider) : super()
    {
        this.api = api
    }

    /**
     * Convenience constructor that wraps the Tablo with createFromTablo.
     */
    constructor(tablo: Tablo) : this(APIProvider.createFromTablo(tablo))
}
