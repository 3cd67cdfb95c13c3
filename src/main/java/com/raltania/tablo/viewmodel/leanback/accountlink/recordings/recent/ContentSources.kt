/*
 * Turns the date-sectioned recent recorded airings into screen state in two passes. The first pass
 * flattens the airings and collects the distinct, sorted show and channel paths of the airings
 * that are already loaded. For each new first pass, the second pass subscribes to those shows and
 * channels and to the image URL generator, then joins them into per-section view data with a date
 * header. switchMap drops the previous second-pass subscription whenever the first pass emits a
 * new value. The result goes through toLoaded and is mapped to Error, Empty or Ready, and
 * distinctUntilChanged at each stage drops repeated emissions.
 */
package com.raltania.tablo.viewmodel.leanback.accountlink.recordings.recent

import com.google.common.base.Optional
import com.raltania.tablo.model.api.data.Fulfilled
import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.dates.DateUtil
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.recorded.RecordedChannel
import com.raltania.tablo.model.objects.recorded.RecordedShow
import com.raltania.tablo.model.pvr.ImageURLGenerator
import com.raltania.tablo.model.shared.types.DateSection
import com.raltania.tablo.viewmodel.R
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import com.raltania.tablo.viewmodel.kotlin.extensions.toLoaded
import com.raltania.tablo.viewmodel.localization.LocalizedString
import com.raltania.tablo.viewmodel.recordings.recent.DateSectionViewData
import com.raltania.tablo.viewmodel.recordings.recent.RecentRecordingsViewData
import com.raltania.tablo.viewmodel.recordings.recent.RecordedAiringHolder
import com.raltania.tablo.viewmodel.recordings.recent.RecordedFlattenedAiringViewData
import com.raltania.tablo.viewmodel.types.SectionedList

import io.reactivex.rxjava3.core.Observable

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.abs

object ContentSources {

    /**
     * Emissions that are still loading are filtered out before mapping, so consumers only see
     * settled results. Error is tested before the emptiness check, so a failed load with no
     * airings yields Error rather than Empty.
     */
    fun subscribeState(api: RecentRecordingsVM.APIProvider): Observable<RecentRecordingsVM.State> {
        return subscribeViewData(api)
            .toLoaded()
            .filter { !it.isLoading }
            .map {
                when {
                    it.isLoading -> RecentRecordingsVM.State.Loading
                    it.isError -> RecentRecordingsVM.State.Error(it.error)
                    // Empty needs both a finished value and zero sections in the airing list; any
                    // non-empty finished list becomes Ready.
                    it.isDone && it.value.airingList.isEmpty() ->
                        RecentRecordingsVM.State.Empty(
                            LocalizedString(R.string.recent_recording_empty_title),
                            LocalizedString(R.string.recent_recordings_empty_list_message)
                        )
                    else -> RecentRecordingsVM.State.Ready(it.value)
                }
            }
            .distinctUntilChanged()
    }

    /**
     * combineLatest emits only after each of the three sources has emitted at least once. After
     * that, any later show, channel or generator update rebuilds the whole flattened list from the
     * same first-pass airings.
     */
    private fun subscribeViewData(api: RecentRecordingsVM.APIProvider): Observable<RecentRecordingsViewData> {
        return subscribeFirstPass(api)
            .switchMap { fulfillment ->
                Observable.combineLatest(
                    api.subscribeRecordedShows(fulfillment.showPaths),
                    api.subscribeRecordedChannels(fulfillment.channelPaths),
                    api.getImageURLGenerator()
                ) { fulflledShows, fulfilledChannels, imageURLGenerator ->
                    createFlattenedAiringSectionedList(
                        fulfillment.airingList,
                        fulflledShows,
                        fulfilledChannels,
                        imageURLGenerator
                    )
                        .let(::RecentRecordingsViewData)
                }
            }
            .distinctUntilChanged()
    }

    /**
     * Each airing is wrapped with its section's value as an Optional, which is absent when that
     * value is null.
     */
    private fun subscribeFirstPass(api: RecentRecordingsVM.APIProvider): Observable<FirstPassFulfillment> {
        return api.subscribeRecentRecordedAirings()
            .map { sectionedList ->
                SectionedList.fromFulfilledSectionedList(sectionedList) { section, airing ->
                    RecordedAiringHolder(airing, Optional.fromNullable(section.value))
                }
            }
            .map { airingSectionedList ->
                val loadedAirings = extractLoadedAirings(airingSectionedList)
                val showPaths = extractShowPaths(loadedAirings)
                val channelPaths = extractChannelPaths(loadedAirings)

                FirstPassFulfillment(
                    airingList = airingSectionedList,
                    showPaths = showPaths,
                    channelPaths = channelPaths
                )
            }
            .distinctUntilChanged()
    }

    /**
     * Walks sections and their items by index, so the result keeps section order and then item
     * order within each section. It relies on getItemCountForSection matching the size of that
     * section's elements.
     */
    private fun extractLoadedAirings(airingSectionedList: SectionedList<DateSection, RecordedAiringHolder>): List<RecordedAiringHolder> {
        val airingList = mutableListOf<RecordedAiringHolder>()

        val dateSections = airingSectionedList.sectionCount
        for (i in 0 until dateSections) {
            val sectionedItems = airingSectionedList.getItemCountForSection(i)
            for (n in 0 until sectionedItems) {
                val recordedAiring = airingSectionedList.getSection(i).elements[n]
                airingList.add(recordedAiring)
            }
        }

        return airingList
    }

    /**
     * The set drops duplicates and the sort gives a stable order. For example, airings with show
     * paths B, A, B give [A, B]. Airings that are not yet done contribute nothing, so the list can
     * be empty.
     */
    private fun extractShowPaths(airingList: List<RecordedAiringHolder>): List<ObjectPath> {
        val paths = mutableSetOf<ObjectPath>()
        airingList.forEach { recordedAiringHolder ->
            if (recordedAiringHolder.recordedAiringLoaded.isDone) {
                paths.add(recordedAiringHolder.recordedAiringLoaded.value.showPath)
            }
        }
        val orderedPaths = mutableListOf<ObjectPath>()
        orderedPaths.addAll(paths)
        orderedPaths.sort()
        return orderedPaths.toList()
    }

    /**
     * Same rules as the show paths, but it reads each done airing's channel path from its airing
     * info.
     */
    private fun extractChannelPaths(airingList: List<RecordedAiringHolder>): List<ObjectPath> {
        val paths = mutableSetOf<ObjectPath>()
        airingList.forEach { recordedAiringHolder ->
            if (recordedAiringHolder.recordedAiringLoaded.isDone) {
                paths.add(recordedAiringHolder.recordedAiringLoaded.value.airingInfo.channelPath)
            }
        }
        val orderedPaths = mutableListOf<ObjectPath>()
        orderedPaths.addAll(paths)
        orderedPaths.sort()
        return orderedPaths.toList()
    }

    private fun createFlattenedAiringSectionedList(
        airingSectionedList: SectionedList<DateSection, RecordedAiringHolder>,
        fulflledShows: FulfilledList<RecordedShow>,
        fulfilledChannels: FulfilledList<RecordedChannel>,
        imageURLGenerator: ImageURLGenerator
    ): SectionedList<DateSectionViewData, RecordedFlattenedAiringViewData> {
        // Lookup maps are keyed by path; if a path appears twice, the later entry wins.
        val showMap = mutableMapOf<ObjectPath, Fulfilled<RecordedShow>>()
        fulflledShows.forEach {
            showMap[it.path] = it
        }
        val channelMap = mutableMapOf<ObjectPath, Fulfilled<RecordedChannel>>()
        fulfilledChannels.forEach {
            channelMap[it.path] = it
        }

        val items = mutableListOf<List<RecordedFlattenedAiringViewData>>()
        val dates = mutableListOf<DateSectionViewData>()
        // Each input section produces exactly one date header and one item list at the same index,
        // keeping headers and items aligned.
        for (i in 0 until airingSectionedList.sectionCount) {
            val section = airingSectionedList.getSection(i)
            val sectionViewData = mutableListOf<RecordedFlattenedAiringViewData>()

            //  Get the fulfilled shows and channels of loaded items in the section only
            section.elements.forEach { airing ->
                val show = if (airing.recordedAiringLoaded.isDone) {
                    showMap[airing.recordedAiringLoaded.value.showPath]
                } else {
                    null
                }
                val channel = if (airing.recordedAiringLoaded.isDone) {
                    channelMap[airing.recordedAiringLoaded.value.airingInfo.channelPath]
                } else {
                    null
                }

                // The full form is used only when the airing is done and both its show and its
                // channel were found. An airing still loading, or one whose show has not arrived
                // yet, falls back to the airing-only form.
                val flattenedAiringViewData = if (show != null && channel != null) {
                    RecordedFlattenedAiringViewData.create(airing, show, channel, imageURLGenerator)
                } else {
                    RecordedFlattenedAiringViewData.create(airing, imageURLGenerator)
                }

                sectionViewData.add(flattenedAiringViewData)
            }

            // The header is built from the date carried by the section's value.
            dates.add(createDateSection(section.value.value))
            items.add(sectionViewData)
        }

        return SectionedList(dates, items)
    }

    /**
     * The header label depends on elapsed milliseconds, not on calendar date, and abs treats
     * future dates the same as past ones. For example, 30 hours is 108,000,000 ms, which is at
     * least 86,400,000 and under 172,800,000, so it gets the yesterday title.
     */
    private fun createDateSection(date: Date): DateSectionViewData {
        val difference = abs(DateUtil.intervalSinceNow(date))
        return DateSectionViewData(
            date,
            when {
                difference < TimeUnit.DAYS.toMillis(1) ->
                    LocalizedString(R.string.recent_recordings_today_title)
                difference < TimeUnit.DAYS.toMillis(2) ->
                    LocalizedString(R.string.recent_recordings_yesterday_title)
                else -> {
                    // At two days or more, the label is the formatted date without a year.
                    LocalizedString(
                        DisplayFormatter.formattedDateNoYear(
                            date,
                            true
                        )
                    )
                }
            }
        )
    }

    /**
     * Being a data class, it compares all three fields for equality, which the
     * distinctUntilChanged in subscribeFirstPass uses to skip resubscribing for an identical pass.
     */
    private data class FirstPassFulfillment(
        val airingList: SectionedList<DateSection, RecordedAiringHolder>,
        val showPaths: List<ObjectPath>,
        val channelPaths: List<ObjectPath>
    )
}
