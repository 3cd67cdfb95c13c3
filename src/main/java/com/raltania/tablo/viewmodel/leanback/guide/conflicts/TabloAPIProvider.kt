/*
 * Implements the conflict screen's provider on top of a Tablo's api. Most methods forward directly
 * to that api. The overlap search is the exception: it reads the date-sectioned coming-soon list
 * and keeps sections near the start day. It then fetches those airings, drops failed items and
 * returns only the airings whose offset ranges intersect the requested span.
 */
package com.raltania.tablo.viewmodel.leanback.guide.conflicts

import com.google.common.base.Optional
import com.raltania.tablo.model.api.data.FulfilledList
import com.raltania.tablo.model.api.data.sectioned.APISectionedObjectList
import com.raltania.tablo.model.api.data.sectioned.DateAPISectionKey
import com.raltania.tablo.model.dates.DateRange
import com.raltania.tablo.model.dates.DateUtil
import com.raltania.tablo.model.kotlin.extensions.time.hoursToMillis
import com.raltania.tablo.model.objects.account.AccountInfo
import com.raltania.tablo.model.objects.guide.GuideAiring
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.guide.GuideShow
import com.raltania.tablo.model.objects.guide.ScheduleOffsets
import com.raltania.tablo.model.objects.guide.ShowScheduleInfo
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.objects.paths.lists.sectioned.ComingSoonAiringsSectionedListPath
import com.raltania.tablo.model.objects.types.ObjectType
import com.raltania.tablo.model.pvr.ImageURLGenerator
import com.raltania.tablo.model.pvr.Tablo

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

import java.util.Date

internal class TabloAPIProvider(private val tablo: Tablo) : ConflictResolverVM.APIProvider() {

    override fun subscribeTunerCount(): Observable<Int> {
        // The tuner count is read from the server info model and re-emitted whenever the server
        // info emits.
        return tablo.api.serverInfo.map { it.model.tuners }
    }
    override fun imageURLGenerator(): Observable<ImageURLGenerator> {
        return tablo.api.imageURLGenerator
    }
    override fun subscribeGuideAiring(airingPath: ObjectPath): Observable<GuideAiring> {
        return tablo.api.subscribeGuideAiring(airingPath)
    }
    override fun subscribeGuideShow(showPath: ObjectPath): Observable<GuideShow> {
        return tablo.api.subscribeGuideShow(showPath)
    }
    /**
     * The range is recomputed from the airing's offset dates each time the airing emits. switchMap
     * cancels the previous search, so offset changes re-run the search.
     */
    override fun subscribeOverlappingAirings(airingPath: ObjectPath): Observable<List<GuideAiring>> {
        return subscribeGuideAiring(airingPath)
            .switchMap { airing ->
                val startDate = airing.airingStartDatePlusOffsets
                val endDate = airing.airingEndDatePlusOffsets
                subscribeOverlappingAirings(startDate, endDate)
            }
    }

    override fun subscribeOverlappingAirings(start: Date, end: Date): Observable<List<GuideAiring>> {

        // Section keys are compared with the start of the start date's day, not with the start
        // time itself.
        val startDay = DateUtil.startOfDay(start)
        val searchRange = DateRange(start, end)

        return tablo.api
            .usingSessionMediator {
                it.subscribeSectionedObjectList(
                    ComingSoonAiringsSectionedListPath(),
                    APISectionedObjectList.KeyType.DATE,
                    Optional.absent()
                )
            }
            // Only consider sections that are within one day of the input date
            .map {
                it.sections.filter {
                    // This is an unchecked cast: a section keyed by any other type fails the
                    // stream with ClassCastException.
                    val sectionKey = it.key as DateAPISectionKey
                    val timeDiff = Math.abs(sectionKey.value.time - startDay.time)
                    // The bound is inclusive. A section keyed exactly 24 hours before or after
                    // startDay is kept, so up to three days of sections are searched.
                    timeDiff <= 24.hoursToMillis()
                }
            }
            .map { it.map { section -> section.objectPaths }.flatten() }
            .switchMap {
                // Items are fetched only once all of them have loaded, and failed items are
                // dropped. A changed section list restarts the fetch through switchMap.
                tablo.api
                    .subscribeFulfilledCollection<GuideAiring, FulfilledList<GuideAiring>>(it, GuideAiring::class.java)
                    .filter { it.isFulfilled }
                    .map { it.filter { !it.isError }.map { it.`object` } }
            }
            // Only look at airings that intersect
            .map {
                // The final filter keeps only the airings that intersect the search range,
                // measured with their offsets.
                it.filter {
                    searchRange.overlapsWith(
                        DateRange(
                            it.airingStartDatePlusOffsets,
                            it.airingEndDatePlusOffsets
                        )
                    )
                }
            }
    }

    override fun updateAiringSchedule(
        airingPath: ObjectPath,
        scheduled: Boolean
    ): Observable<GuideAiring> {
        return tablo.api.updateGuideAiring(airingPath, scheduled)
    }

    override fun updateAiringScheduleOffsets(
        airingPath: ObjectPath,
        offsets: ScheduleOffsets
    ): Observable<GuideAiring> {
        return tablo.api.updateGuideAiringScheduleOffsets(
            airingPath,
            offsets
        )
    }

    override fun updateShowSchedule(
        showPath: ObjectPath,
        scheduleRule: ShowScheduleInfo.ScheduleRule
    ): Observable<GuideShow> {
        return tablo.api.updateGuideShowScheduleRule(showPath, scheduleRule)
    }
    override fun deleteGuideManualProgram(programPath: ObjectPath): Completable {
        return tablo.api.deleteGuideManualProgram( programPath )
    }

    override fun subscribeAccountInfo(): Observable<AccountInfo> {
        return tablo.api.accountInfo
    }

    override fun didOpen(): Observable<Any> {
        return tablo.didOpen()
    }

    private inline fun <reified T : ObjectType> subscribeFulfilledCollection(
        paths: List<ObjectPath>
    ): Observable<List<T>>
    {

        // The generic form of the fetch chain: the reified T supplies the class token, emissions
        // are held back until fulfilled, and error items are removed.
        return tablo.api
            .subscribeFulfilledCollection<T, FulfilledList<T>>(paths, T::class.java)
            .filter { it.isFulfilled }
            .map { it.filter { !it.isError }.map { it.`object` } }
    }

    /**
     * Emits only after every requested show has loaded. A show that failed to load is simply
     * missing from the list, and the view model then drops the airings that need it.
     */
    override fun subscribeGuideShows(showPaths: List<ObjectPath>): Observable<List<GuideShow>> {
        return tablo.api
            .subscribeFulfilledCollection<GuideShow, FulfilledList<GuideShow>>(showPaths, GuideShow::class.java)
            .filter { it.isFulfilled }
            .map { it.filter { !it.isError }.map { it.`object` } }
    }

    /**
     * The same chain for channels: an unloaded channel is omitted, which causes the airings on
     * that channel to be skipped downstream.
     */
    override fun subscribeGuideChannels(channelPaths: List<ObjectPath>): Observable<List<GuideChannel>> {
        return tablo.api
            .subscribeFulfilledCollection<GuideChannel, FulfilledList<GuideChannel>>(channelPaths, GuideChannel::class.java)
            .filter { it.isFulfilled }
            .map { it.filter { !it.isError }.map { it.`object` } }
    }
}
