/*
 * Builds the screen state for one recording conflict: it loads the conflicted airing and the
 * airings that overlap it, pairs each with its show and channel, and turns them into view data
 * with overlap ranges and the resolution options that apply. Data flows from
 * subscribeFlattenedConflictData into subscribeConflictData, which joins it with account info,
 * tuner count and the image URL generator. onCreateStateSource then wraps the result as Loading,
 * Ready or Error. A chosen ResolutionOption goes through applyOptionAction, which dispatches it to
 * the matching APIProvider call. The option rules, including the trim limits, live in the
 * ResolutionOption.Trim companion.
 */
package com.raltania.tablo.viewmodel.leanback.guide.conflicts

import com.google.common.base.Optional
import com.raltania.tablo.model.dates.DateRange
import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.model.kotlin.extensions.rx.switchCombineLatest
import com.raltania.tablo.model.kotlin.extensions.time.minutesToMillis
import com.raltania.tablo.model.objects.account.AccountInfo
import com.raltania.tablo.model.objects.guide.AiringScheduleState
import com.raltania.tablo.model.objects.guide.GuideAiring
import com.raltania.tablo.model.objects.guide.GuideChannel
import com.raltania.tablo.model.objects.guide.GuideManualProgramKind
import com.raltania.tablo.model.objects.guide.GuideShow
import com.raltania.tablo.model.objects.guide.ScheduleOffsets
import com.raltania.tablo.model.objects.guide.ShowScheduleInfo
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.pvr.ImageURLGenerator
import com.raltania.tablo.model.pvr.Tablo
import com.raltania.tablo.viewmodel.action.VMAction1
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter
import com.raltania.tablo.viewmodel.formatters.ChannelFormatter
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers
import com.raltania.tablo.viewmodel.leanback.guide.airingdetails.AiringBroadcastStatus
import com.raltania.tablo.viewmodel.localization.Localizable
import com.raltania.tablo.viewmodel.localization.LocalizedString

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.net.URL
import java.util.Date

import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import timber.log.Timber

/**
 * All backend access goes through the APIProvider passed in, so the view model can be built over
 * any implementation; the secondary constructor supplies the Tablo-backed one.
 */
class ConflictResolverVM(
    private val api: APIProvider,
    private val conflictedAiringPath: ObjectPath
) : StatefulViewModel<ConflictResolverVM.State>() {

    /**
     * Intermediate result of the first pass: every airing to show, plus the de-duplicated show and
     * channel paths that must be fetched before the airings can be flattened.
     */
    private data class FirstPassFulfillment(
        val airings: List<GuideAiring>,
        val showPaths: List<ObjectPath>,
        val channelPaths: List<ObjectPath>
    )

    /**
     * Wraps the Tablo in the provider returned by APIProvider.createFromTablo, which is a
     * TabloAPIProvider.
     */
    constructor(
        tablo: Tablo,
        conflictedAiringPath: ObjectPath
    ) : this(
        api = APIProvider.createFromTablo(tablo),
        conflictedAiringPath = conflictedAiringPath
    )

    /**
     * Loading is emitted first, Ready follows for every combined emission, and Error replaces the
     * stream's failure, since onErrorReturn emits that item and then completes.
     */
    sealed class State {
        object Loading : State()
        data class Ready(val data: ConflictData) : State()
        data class Error(val error: UserException) : State()
    }

    /**
     * isConflictResolved is read from the conflicted airing's scheduleInfo.isConflict, so it flips
     * once the backend reports the airing as no longer in conflict.
     */
    data class ConflictData(
        val conflictedAiring: AiringViewData,
        val overlappingAirings: List<AiringViewData>,
        val isConflictResolved: Boolean
    )

    /**
     * overlappingAirings never contains the conflicted airing and is sorted by offset start time.
     */
    data class FlattenedConflictData(
        val conflictedAiring: FlattenedAiring,
        val overlappingAirings: List<FlattenedAiring>
    )

    data class FlattenedAiring(
        val show: GuideShow,
        val airing: GuideAiring,
        val channel: GuideChannel
    )

    /**
     * For the conflicted airing, conflictOverlapRanges holds the merged overlaps with every other
     * airing. For an overlapping airing, it holds the single range where that airing meets the
     * conflicted one.
     */
    data class AiringViewData(
        val airingPath: ObjectPath,
        val showPath: ObjectPath,
        val showTitle: Localizable,
        val airingTitle: Localizable?,
        val weekdayTitle: Localizable,
        val airingStart: Date,
        val airingEnd: Date,
        val airingScheduleState: AiringScheduleState,
        val showPosterImageURL: Optional<URL>,
        val isAiringNow: Boolean,
        val qualifiers: Qualifiers,
        val channel: Localizable,
        val conflictOverlapRanges: List<DateRange>,
        val resolutionOptions: List<ResolutionOption>
    )

    /**
     * Each invocation runs applyResolutionOption for the chosen option; the action completes when
     * the backend call completes.
     */
    val applyOptionAction = VMAction1.createFromCompletable<ResolutionOption, Void> { option: ResolutionOption ->
        applyResolutionOption(option)
    }

    /**
     * Errors from any upstream source, such as a missing conflicted airing, end up here as a
     * single Error state.
     */
    override fun onCreateStateSource(): Observable<State> {
        return subscribeConflictData()
            .map<State> { State.Ready(it) }
            .startWithItem(State.Loading)
            .onErrorReturn { State.Error(UserExceptions.fromException(it)) }
    }

    /**
     * The reload trigger is whatever api.didOpen emits.
     */
    override fun onCreateStateReloader(): Observable<Any> {
        return api.didOpen()
    }

    /**
     * combineLatest emits nothing until all four sources have emitted once, and afterwards
     * recomputes the whole ConflictData whenever any one of them emits again.
     */
    private fun subscribeConflictData(): Observable<ConflictData> {
        return Observable.combineLatest(
            subscribeFlattenedConflictData(), api.subscribeAccountInfo(), api.subscribeTunerCount(),
            api.imageURLGenerator()
        )
        { flattenedConflictData: FlattenedConflictData,
          accountInfo: AccountInfo,
          tunerCount: Int,
          imageURLGenerator: ImageURLGenerator ->

            //Calculate range sets
            val overlappingRanges = flattenedConflictData.overlappingAirings.map {
                // These are the full offset ranges of the other airings, not clipped to the
                // conflicted airing; the self-trim search needs the whole ranges to count
                // overlaps.
                DateRange(it.airing.airingStartDatePlusOffsets, it.airing.airingEndDatePlusOffsets)
            }

            // Options for the conflicted airing itself; the self trim depends on the tuner count
            // and is offered only for an active or trial guide subscription.
            val conflictedAiringOptions = calculateSelfResolutionOptions(
                flattenedConflictData.conflictedAiring, overlappingRanges, tunerCount,
                accountInfo.guideSubscription
            )
            // Each overlapping airing contributes exactly one clipped range. Because the overlaps
            // are already sorted by start, these ranges come out in start order, and
            // mergeDateRanges relies on that order.
            val overlaps = flattenedConflictData.overlappingAirings.map { overlappingAiring ->
                calculateOverlapDateRangesFor(
                    flattenedConflictData.conflictedAiring,
                    overlappingAiring
                )
            }.flatten()

            // Example: the clipped ranges 8:00–8:30, 8:20–8:45 and 8:45–9:00 merge into 8:00–9:00,
            // since the first pair overlaps and the result touches the third.
            val conflictOverlaps = mergeDateRanges(overlaps)

            //Calculate conflicted data
            val conflictedViewData = createAiringViewDataFor(
                flattenedConflictData.conflictedAiring.show,
                flattenedConflictData.conflictedAiring.airing,
                flattenedConflictData.conflictedAiring.channel,
                conflictOverlaps,
                conflictedAiringOptions,
                imageURLGenerator = imageURLGenerator
            )

            // Every overlapping airing gets its own clipped overlap range and options that act on
            // that airing, not on the conflicted one.
            val overlappingViewData = flattenedConflictData.overlappingAirings.map {
                createAiringViewDataFor(
                    it.show, it.airing, it.channel,
                    calculateOverlapDateRangesFor(flattenedConflictData.conflictedAiring, it),
                    calculateResolutionOptionsFor(
                        flattenedConflictData.conflictedAiring,
                        it, accountInfo.guideSubscription
                    ),
                    imageURLGenerator = imageURLGenerator
                )
            }

            val isResolved = !flattenedConflictData.conflictedAiring.airing.scheduleInfo.isConflict

            ConflictData(conflictedViewData, overlappingViewData, isConflictResolved = isResolved)
        }
    }

    /**
     * Maps model objects to display fields. isAiringNow is true only when the broadcast status is
     * Broadcasting, and the poster URL comes from the show's thumbnail via the generator.
     */
    private fun createAiringViewDataFor(
        show: GuideShow,
        airing: GuideAiring,
        channel: GuideChannel,
        conflictOverlapRanges: List<DateRange>,
        resolutions: List<ResolutionOption>,
        imageURLGenerator: ImageURLGenerator
    ): AiringViewData {
        return AiringViewData(
            airingPath = airing.path,
            showPath = show.path,
            showTitle = LocalizedString(show.title),
            airingTitle = airing.title.orNull()?.let { LocalizedString(it) },
            weekdayTitle = AiringDetailsFormatter.scheduleSummaryWithoutWeekdayForAiring(
                airing, channel
            ),
            airingStart = airing.airingStartDatePlusOffsets,
            airingEnd = airing.airingEndDatePlusOffsets,
            airingScheduleState = AiringScheduleState.fromAiringSchedule(
                airing.scheduleInfo
            ),
            showPosterImageURL = imageURLGenerator.generate(show.thumbnailImage),
            isAiringNow = AiringBroadcastStatus.fromGuideAiring(airing) is AiringBroadcastStatus.Broadcasting,
            qualifiers = Qualifiers.fromAiringQualifiers(airing.qualifiers),
            channel = ChannelFormatter.formatChannelName(channel),
            conflictOverlapRanges = conflictOverlapRanges,
            resolutionOptions = resolutions
        )
    }

    /**
     * Returns the intersection of the two offset ranges as a one-element list. Example: with the
     * conflicted airing at 8:00–9:00, an airing at 7:30–8:15 gives 8:00–8:15, one at 8:30–9:30
     * gives 8:30–9:00, and one at 7:00–10:00 gives 8:00–9:00.
     */
    private fun calculateOverlapDateRangesFor(
        conflictedAiring: FlattenedAiring,
        overlappingAiring: FlattenedAiring
    ): List<DateRange> {
        // Need to use offset dates so that conflict overlaps reflect the actual pre/post recording
        // ranges.
        val conflictedAiringStart = conflictedAiring.airing.airingStartDatePlusOffsets
        val conflictedAiringEnd = conflictedAiring.airing.airingEndDatePlusOffsets
        val overlappingAiringStart = overlappingAiring.airing.airingStartDatePlusOffsets
        val overlappingAiringEnd = overlappingAiring.airing.airingEndDatePlusOffsets
        return listOf(
            when {
                // The other airing starts earlier and ends inside the conflicted one.
                overlappingAiringStart < conflictedAiringStart && overlappingAiringEnd <= conflictedAiringEnd ->
                    DateRange(conflictedAiringStart, overlappingAiringEnd)

                // The other airing lies entirely inside the conflicted one.
                overlappingAiringStart >= conflictedAiringStart && overlappingAiringEnd <= conflictedAiringEnd ->
                    DateRange(overlappingAiringStart, overlappingAiringEnd)

                // The other airing starts inside the conflicted one and runs past its end.
                overlappingAiringStart >= conflictedAiringStart && overlappingAiringStart <= conflictedAiringEnd && overlappingAiringEnd > conflictedAiringEnd ->
                    DateRange(overlappingAiringStart, conflictedAiringEnd)

                // The other airing covers the conflicted one completely.
                overlappingAiringStart < conflictedAiringStart && overlappingAiringEnd > conflictedAiringEnd ->
                    DateRange(conflictedAiringStart, conflictedAiringEnd)

                else -> {
                    Timber.e("calculateOverlappingDateRangeFor(): Could not calculate overlap.")
                    Timber.e("calculateOverlappingDateRangeFor(): conflictedAiringStart = $conflictedAiringStart, conflictedAiringEnd = $conflictedAiringEnd")
                    Timber.e(
                        "calculateOverlappingDateRangeFor(): overlappingAiringStart = ${overlappingAiringStart}, " +
                                "overlappingAiringEnd = $overlappingAiringEnd"
                    )

                    // When no case matches, the inputs are logged and the whole conflicted range
                    // is returned, so a range is still always produced.
                    DateRange(conflictedAiringStart, conflictedAiringEnd)
                }
            }
        )
    }

    /**
     * Builds the conflicted airing's options in a fixed order. Unscheduling the airing comes
     * first, unless it belongs to a one-time manual program. A self trim follows when the
     * subscription allows it and calculateSelfTrim finds one. Last comes a show-level option when
     * the show has a schedule rule other than NONE.
     */
    private fun calculateSelfResolutionOptions(
        conflictedAiring: FlattenedAiring,
        overlappingDateRanges: List<DateRange>,
        tunerCount: Int,
        guideSubscription: AccountInfo.Subscription.Guide
    ): List<ResolutionOption> {
        val options = mutableListOf<ResolutionOption>()

        // A one-time manual program is identified by manualProgramKind being present and equal to
        // ONCE; an absent kind counts as not one-time.
        val isNonRecurringManualConflict = conflictedAiring.show.manualProgramKind
            .isPresent && conflictedAiring.show.manualProgramKind
            .get() == GuideManualProgramKind.ONCE

        if (!isNonRecurringManualConflict) {
            options.add(ResolutionOption.UnscheduleAiring(conflictedAiring.airing.path))
        }

        if (guideSubscription.state.isActiveOrTrial) {
            val conflictedTrim = ResolutionOption.Trim.calculateSelfTrim(
                conflictedAiring.airing, overlappingDateRanges, tunerCount
            )
            if (conflictedTrim != null) {
                options.add(conflictedTrim)
            }
        }

        val scheduleInfo: ShowScheduleInfo? = conflictedAiring.show.scheduleInfo.orNull()

        if (scheduleInfo != null && scheduleInfo.scheduleRule != ShowScheduleInfo.ScheduleRule.NONE) {
            val showPath = conflictedAiring.show.path
            // For manual-program paths, the show-level action deletes the program; for any other
            // show, it sets the rule to NONE.
            if (showPath.kind == ObjectKind.GUIDE_MANUAL_PROGRAM) {
                options.add(ResolutionOption.DeleteManualProgram(showPath))
            } else {
                options.add(ResolutionOption.UnscheduleShow(conflictedAiring.show.path))
            }
        }

        return options.filterNotNull()
    }

    /**
     * Same pattern as the self options, but applied to one overlapping airing. The trim comes from
     * Trim.calculate, which shortens the overlapping airing away from the conflicted one.
     */
    private fun calculateResolutionOptionsFor(
        conflictedAiring: FlattenedAiring,
        overlappingAiring: FlattenedAiring,
        guideSubscription: AccountInfo.Subscription.Guide
    ): List<ResolutionOption> {
        val options = mutableListOf<ResolutionOption>()

        val isNonRecurringManualConflict = overlappingAiring.show.manualProgramKind.isPresent &&
                overlappingAiring.show.manualProgramKind.get() == GuideManualProgramKind.ONCE

        if (!isNonRecurringManualConflict) {
            options.add(ResolutionOption.UnscheduleAiring(overlappingAiring.airing.path))
        }

        if (guideSubscription.state.isActiveOrTrial) {
            // A null result means the airing is not trimmable or no trim fits within the 20%
            // limit, so no trim option is listed.
            val trim = ResolutionOption.Trim.calculate(conflictedAiring.airing, overlappingAiring.airing)
            if (trim != null) {
                options.add(trim)
            }
        }

        val scheduleInfo = overlappingAiring.show.scheduleInfo.orNull()

        if (scheduleInfo != null && scheduleInfo.scheduleRule != ShowScheduleInfo.ScheduleRule.NONE) {
            val showPath = overlappingAiring.show.path
            if (showPath.kind == ObjectKind.GUIDE_MANUAL_PROGRAM) {
                options.add(ResolutionOption.DeleteManualProgram(showPath))
            } else if (conflictedAiring.show.path != overlappingAiring.show.path) {
                options.add(ResolutionOption.UnscheduleShow(overlappingAiring.show.path))
            }
        }

        return options.filterNotNull()
    }

    /**
     * Works in two stages. First, the conflicted airing and its overlaps are combined into a
     * FirstPassFulfillment. Then the shows and channels it names are fetched. switchMap drops the
     * previous show and channel subscriptions each time a new first pass arrives, so results from
     * a stale airing set are not mixed in.
     */
    private fun subscribeFlattenedConflictData(): Observable<FlattenedConflictData> {
        return switchCombineLatest(
            api.subscribeGuideAiring(conflictedAiringPath),
            api.subscribeOverlappingAirings(conflictedAiringPath)
        ) { conflictedAiring: GuideAiring, overlappingAirings: List<GuideAiring> ->
            val allAirings = mutableListOf<GuideAiring>().also {
                it.addAll(overlappingAirings)
                // The conflicted airing is appended even if the overlap query already returned it.
                // The later lookups tolerate the duplicate: firstOrNull picks one copy, and the
                // filter removes every copy from the overlaps.
                it.add(conflictedAiring)
            }

            // Do minor aggregation/processing of airings on the CPU scheduler.
            subscribeFirstPassFulfillment(allAirings)
        }.switchMap { firstPass: FirstPassFulfillment ->
            Observable.combineLatest(
                api.subscribeGuideShows(firstPass.showPaths),
                api.subscribeGuideChannels(firstPass.channelPaths)
            ) { shows: List<GuideShow>, channels: List<GuideChannel> ->
                // Airings whose show or channel could not be found are logged and skipped.
                val airingsWithShowAndChannel = firstPass.airings.mapNotNull {
                    // error() throws IllegalStateException, which is caught here. A missing show
                    // or channel therefore drops just that airing instead of failing the stream.
                    try {
                        val show = shows.firstOrNull { show -> show.path == it.showPath }
                            ?: error("Failed to load show with path ${it.showPath} for airing ${it.path}")
                        val channel =
                            channels.firstOrNull { channel -> channel.path == it.airingInfo.channelPath }
                                ?: error("Failed to load channel with path ${it.airingInfo.channelPath} for airing ${it.path}")

                        FlattenedAiring(show, it, channel)
                    } catch (error: Throwable) {
                        Timber.e(error, "subscribeConflictData(): ${error.message}")
                        null
                    }
                }

                // This error() is not caught. If the conflicted airing itself could not be paired
                // with its show and channel, the stream fails and the state becomes Error.
                val conflictedAiring =
                    airingsWithShowAndChannel.firstOrNull { it.airing.path == conflictedAiringPath }
                        ?: error("Failed to load conflicted airing.")

                // Removes every entry with the conflicted path, then orders by start time
                // including offsets.
                val sortedOverlaps = airingsWithShowAndChannel
                    .filter { it.airing.path != conflictedAiringPath }
                    .sortedBy { it.airing.airingStartDatePlusOffsets.time }

                FlattenedConflictData(conflictedAiring, sortedOverlaps)
            }
        }
    }

    /**
     * defer runs the path extraction only at subscription, and subscribeOn moves that work to the
     * computation scheduler. distinct ensures each show and channel is requested only once, even
     * when several airings share one.
     */
    private fun subscribeFirstPassFulfillment(airings: List<GuideAiring>): Observable<FirstPassFulfillment> =
        Observable.defer {
            // Normalize the set of airings down to showPaths and channelPaths.
            // Make sure to remove duplicates!
            val showPaths = airings.map { it.showPath }.distinct()
            val channelPaths = airings.map { it.airingInfo.channelPath }.distinct()

            FirstPassFulfillment(airings, showPaths, channelPaths).observe()
        }.subscribeOn(Schedulers.computation())

    /**
     * The when is exhaustive over the sealed class, so adding a ResolutionOption subclass requires
     * a branch here.
     */
    private fun applyResolutionOption(resolutionOption: ResolutionOption): Completable {
        return when (resolutionOption) {
            is ResolutionOption.Trim -> applyTrimAiringOption(resolutionOption.airingPath, resolutionOption)
            is ResolutionOption.UnscheduleAiring -> applyUnscheduleAiringOption(resolutionOption.airingPath)
            is ResolutionOption.UnscheduleShow -> applyUnscheduleShowOption(resolutionOption.showPath)
            is ResolutionOption.DeleteManualProgram -> applyDeleteManualProgramOption(resolutionOption.manualProgramPath)
        }
    }

    /**
     * Writes the trim amounts as the airing's schedule offsets, with source AIRING. ignoreElements
     * discards the updated airing and keeps only completion or error.
     */
    private fun applyTrimAiringOption(airingPath: ObjectPath, trim: ResolutionOption.Trim): Completable {
        return api.updateAiringScheduleOffsets(
            airingPath = airingPath,
            offsets = ScheduleOffsets(
                ScheduleOffsets.OffsetSource.AIRING,
                trim.startTrimAmountMs,
                trim.endTrimAmountMs
            )
        ).ignoreElements()
    }

    /**
     * Unschedules just this airing; the show's schedule rule is unchanged.
     */
    private fun applyUnscheduleAiringOption(airingPath: ObjectPath) =
        api.updateAiringSchedule(airingPath, scheduled = false).ignoreElements()

    /**
     * Setting the rule to NONE unschedules the whole show.
     */
    private fun applyUnscheduleShowOption(showPath: ObjectPath) =
        api.updateShowSchedule(showPath, ShowScheduleInfo.ScheduleRule.NONE).ignoreElements()

    private fun applyDeleteManualProgramOption(manualProgramPath: ObjectPath) =
        api.deleteGuideManualProgram(manualProgramPath)

    sealed class ResolutionOption {
        // As produced by the companion, startTrimAmountMs is never negative and endTrimAmountMs is
        // never positive. A clear flag is true only when that side's amount was zeroed because it
        // equalled the negated existing offset.
        data class Trim(
            val airingPath: ObjectPath,
            val startTrimAmountMs: Long,
            val endTrimAmountMs: Long,
            val shouldClearExistingStartOffset: Boolean = false,
            val shouldClearExistingEndOffset: Boolean = false
        ) : ResolutionOption() {
            companion object {
                /**
                 * Airings shorter than ten minutes are never offered a trim.
                 */
                private val MIN_TRIMMABLE_DURATION_MS = 10.minutesToMillis()
                /**
                 * Example: for a 60-minute airing, at most 12 minutes (720000 ms) may be trimmed
                 * from either end.
                 */
                private const val MAX_TRIM_PERCENT = 0.20f

                /**
                 * Proposes trimming the overlapping airing so it stops overlapping the conflicted
                 * one. A start trim moves its start to the conflicted end; an end trim moves its
                 * end to the conflicted start. Each side is kept only if it is within 20% of the
                 * overlapping airing's duration. Example: conflicted 8:00–9:00 and overlapping
                 * 8:55–9:55, with a 12-minute limit. The start trim is 5 minutes and is kept; the
                 * end trim is −115 minutes and becomes 0.
                 */
                fun calculate(conflictedAiring: GuideAiring, overlappingAiring: GuideAiring): Trim? {
                    val isTrimmableType = when (overlappingAiring.path.kind) {
                        ObjectKind.GUIDE_EPISODE, ObjectKind.GUIDE_SPORT_EVENT -> true
                        else -> false
                    }

                    if (!isTrimmableType) {
                        return null
                    }

                    if (overlappingAiring.airingInfo.durationMillis < MIN_TRIMMABLE_DURATION_MS) {
                        return null
                    }

                    // An airing that is currently airing is never trimmed.
                    if (AiringBroadcastStatus.fromGuideAiring(overlappingAiring).isAiringNow) {
                        return null
                    }

                    val overlappingRange =
                        DateRange(
                            overlappingAiring.airingStartDatePlusOffsets,
                            overlappingAiring.airingEndDatePlusOffsets
                        )

                    // The limit uses airingInfo.durationMillis, while the trim amounts are
                    // measured against the range that includes offsets.
                    val maxTrimAmount = MAX_TRIM_PERCENT * overlappingAiring.airingInfo.durationMillis

                    val startTrim = startTrimAmountMillis(conflictedAiring, overlappingRange)
                    val endTrim = endTrimAmountMillis(conflictedAiring, overlappingRange)

                    // A result is returned unless both sides exceed the limit; a side over the
                    // limit is set to 0 instead.
                    val trim =
                        if (startTrim > maxTrimAmount && abs(endTrim) > maxTrimAmount) {
                            // Neither is valid. Return nothing.
                            null
                        } else {
                            Trim(
                                airingPath = overlappingAiring.path,
                                startTrimAmountMs = if (startTrim <= maxTrimAmount) startTrim else 0L,
                                endTrimAmountMs = if (abs(endTrim) <= maxTrimAmount) endTrim else 0L
                            )
                        }

                    // When a trim would exactly cancel an existing offset, the amount is zeroed
                    // and the matching clear flag is set. Example: an existing startMs of −300000
                    // and a start trim of 300000 give a start amount of 0 and
                    // shouldClearExistingStartOffset set to true.
                    if (trim != null) {
                        val isTrimmingStartValue = trim.startTrimAmountMs != 0L
                        val isTrimmingEndValue = trim.endTrimAmountMs != 0L

                        val isEqualToStartOffset =
                            overlappingAiring.scheduleInfo.scheduleOffsets.orNull()?.startMs == -trim.startTrimAmountMs
                        val isEqualToEndOffset =
                            overlappingAiring.scheduleInfo.scheduleOffsets.orNull()?.endMs == -trim.endTrimAmountMs

                        val shouldClearExistingStartMs = isTrimmingStartValue && isEqualToStartOffset
                        val shouldClearExistingEndMs = isTrimmingEndValue && isEqualToEndOffset

                        return trim.copy(
                            startTrimAmountMs = if (shouldClearExistingStartMs) 0L else trim.startTrimAmountMs,
                            endTrimAmountMs = if (shouldClearExistingEndMs) 0L else trim.endTrimAmountMs,
                            shouldClearExistingStartOffset = shouldClearExistingStartMs,
                            shouldClearExistingEndOffset = shouldClearExistingEndMs
                        )
                    }

                    return null
                }

                /**
                 * Proposes trimming the conflicted airing itself. It takes the largest start trim
                 * and the largest end trim, each within the 20% limit, that pass a tuner check. It
                 * then verifies the combined trimmed window. Example with 2 tuners: conflicted
                 * 8:00–9:00 (12-minute limit) and one range 7:30–8:10. The start trim is 10
                 * minutes. No end trim applies, since that range starts before 8:00. The window
                 * 8:10–9:00 overlaps at most 1 range, fewer than 2, so a 10-minute start trim is
                 * offered.
                 */
                fun calculateSelfTrim(
                    conflictedAiring: GuideAiring,
                    overlappingRanges: List<DateRange>,
                    tunerCount: Int
                ): Trim? {
                    // With no overlapping ranges there is nothing to trim away from.
                    if (overlappingRanges.isEmpty()) { return null }

                    val isTrimmableType = when (conflictedAiring.path.kind) {
                        ObjectKind.GUIDE_EPISODE, ObjectKind.GUIDE_SPORT_EVENT -> true
                        else -> false
                    }

                    if (!isTrimmableType) {
                        return null
                    }

                    if (conflictedAiring.airingInfo.durationMillis < MIN_TRIMMABLE_DURATION_MS) {
                        return null
                    }

                    if (AiringBroadcastStatus.fromGuideAiring(conflictedAiring).isAiringNow) {
                        return null
                    }

                    val maxTrimAmount = MAX_TRIM_PERCENT * conflictedAiring.airingInfo.durationMillis

                    val conflictedAiringRange =
                        DateRange(
                                conflictedAiring.airingStartDatePlusOffsets,
                                conflictedAiring.airingEndDatePlusOffsets
                            )

                    var startTrim = 0L
                    for (range in overlappingRanges) {
                        // Only ranges ending by the conflicted end can be escaped by delaying the
                        // start to that range's end.
                        if (range.endDate <= conflictedAiringRange.endDate) {
                            val testRange = DateRange(range.endDate, conflictedAiringRange.endDate)
                            val trimTime = max(
                                0,
                                testRange.startDate.time - conflictedAiringRange.startDate.time
                            )

                            if (trimTime <= maxTrimAmount) {
                                // Verify that this start trim will not result in a new conflict with
                                // the given set of overlapping ranges.
                                val testAiringRange = DateRange(conflictedAiringRange.startDate, testRange.startDate)
                                // Removes the candidate range and any range equal to it, so the
                                // candidate is not counted against itself.
                                val remainingOverlaps = overlappingRanges.filter { it != range }
                                val overlapCount = overlapCountForRange(testAiringRange, remainingOverlaps)
                                if (overlapCount <= tunerCount) {
                                    if (trimTime > startTrim) {
                                        startTrim = trimTime
                                    }
                                }
                            }
                        }
                    }

                    var endTrim = 0L
                    for (range in overlappingRanges) {
                        // Only ranges starting at or after the conflicted start can be escaped by
                        // ending early at that range's start.
                        if (range.startDate >= conflictedAiringRange.startDate) {
                            val testRange = DateRange(conflictedAiringRange.startDate, range.startDate)
                            val trimTime = max(
                                0,
                                conflictedAiringRange.endDate.time - testRange.endDate.time
                            )

                            if (trimTime <= maxTrimAmount) {
                                // Verify that this end trim will not result in a new conflict with
                                // the given set of overlapping ranges.
                                val testAiringRange = DateRange(testRange.endDate, conflictedAiringRange.endDate)
                                val remainingOverlaps = overlappingRanges.filter { it != range }
                                val overlapCount = overlapCountForRange(testAiringRange, remainingOverlaps)
                                if (overlapCount <= tunerCount) {
                                    // There may be multiple ranges, each concluding within maxTrimAmount
                                    // from the end of this airing, that would result in a trim at the end.
                                    // Only select the largest end trim.
                                    if (trimTime > abs(endTrim)) {
                                        // The end trim is stored as a negative amount, which
                                        // matches the sign convention of Trim.calculate.
                                        endTrim = -trimTime
                                    }
                                }
                            }
                        }
                    }

                    // Re-checks the combined result: a start trim and an end trim that each passed
                    // alone may together still overlap more ranges than there are tuners. For
                    // example, with 2 tuners the trimmed window must overlap at most 1 of the
                    // given ranges, or no trim is offered.
                    val airingRange =
                        DateRange(
                            Date(conflictedAiringRange.startDate.time + startTrim),
                            Date(conflictedAiringRange.endDate.time + endTrim)
                        )
                    val numOverlaps = overlapCountForRange(airingRange, overlappingRanges)
                    // Trimming is also refused when neither loop found a usable trim.
                    if (numOverlaps >= tunerCount || (startTrim == 0L && endTrim == 0L)) {
                        return null
                    }

                    val trim =
                        if (startTrim > maxTrimAmount && abs(endTrim) > maxTrimAmount) {
                            // Neither is valid. Return nothing.
                            null
                        } else {
                            Trim(
                                airingPath = conflictedAiring.path,
                                startTrimAmountMs = if (startTrim <= maxTrimAmount) startTrim else 0L,
                                endTrimAmountMs = if (abs(endTrim) <= maxTrimAmount) endTrim else 0L
                            )
                        }

                    // Same offset-clearing rule as in calculate, applied to the conflicted
                    // airing's own offsets.
                    if (trim != null) {
                        val isTrimmingStartValue = trim.startTrimAmountMs != 0L
                        val isTrimmingEndValue = trim.endTrimAmountMs != 0L

                        val isEqualToStartOffset =
                            conflictedAiring.scheduleInfo.scheduleOffsets.orNull()?.startMs == -trim.startTrimAmountMs
                        val isEqualToEndOffset =
                            conflictedAiring.scheduleInfo.scheduleOffsets.orNull()?.endMs == -trim.endTrimAmountMs

                        val shouldClearExistingStartMs = isTrimmingStartValue && isEqualToStartOffset
                        val shouldClearExistingEndMs = isTrimmingEndValue && isEqualToEndOffset

                        return trim.copy(
                            startTrimAmountMs = if (shouldClearExistingStartMs) 0L else trim.startTrimAmountMs,
                            endTrimAmountMs = if (shouldClearExistingEndMs) 0L else trim.endTrimAmountMs,
                            shouldClearExistingStartOffset = shouldClearExistingStartMs,
                            shouldClearExistingEndOffset = shouldClearExistingEndMs
                        )
                    }

                    return null
                }

                /**
                 * Counts every range for which overlapsWith returns true; equal ranges in the list
                 * are each counted.
                 */
                private fun overlapCountForRange(airingRange: DateRange, overlappingRanges: List<DateRange>): Int {
                    return overlappingRanges.filter { range -> range.overlapsWith(airingRange) }.size
                }

                /**
                 * Positive when the overlapping range starts before the conflicted airing ends,
                 * otherwise 0.
                 */
                private fun startTrimAmountMillis(
                    conflictedAiring: GuideAiring,
                    overlappingRange: DateRange
                ): Long {
                    return max(
                            0,
                            conflictedAiring.airingEndDatePlusOffsets.time - overlappingRange.startDate.time
                        )
                }

                /**
                 * Negative when the overlapping range ends after the conflicted airing starts,
                 * otherwise 0.
                 */
                private fun endTrimAmountMillis(
                    conflictedAiring: GuideAiring,
                    overlappingRange: DateRange
                ): Long {
                    return min(
                            0,
                            conflictedAiring.airingStartDatePlusOffsets.time - overlappingRange.endDate.time
                        )
                }
            }
        }

        data class UnscheduleAiring(val airingPath: ObjectPath) : ResolutionOption()
        data class UnscheduleShow(val showPath: ObjectPath) : ResolutionOption()
        data class DeleteManualProgram(val manualProgramPath: ObjectPath): ResolutionOption()
    }

    /**
     * Every backend read and write the view model needs. Reads are long-lived Observables that can
     * emit again; the update calls return the updated object.
     */
    abstract class APIProvider {
        abstract fun didOpen(): Observable<Any>
        abstract fun subscribeGuideAiring(airingPath: ObjectPath): Observable<GuideAiring>
        /**
         * Returns the airings overlapping the given airing's own time range.
         */
        abstract fun subscribeOverlappingAirings(airingPath: ObjectPath): Observable<List<GuideAiring>>
        /**
         * Returns the airings whose offset ranges intersect the given start and end.
         */
        abstract fun subscribeOverlappingAirings(start: Date, end: Date): Observable<List<GuideAiring>>
        abstract fun subscribeGuideShow(showPath: ObjectPath): Observable<GuideShow>
        abstract fun subscribeGuideShows(showPaths: List<ObjectPath>): Observable<List<GuideShow>>
        abstract fun subscribeGuideChannels(channelPaths: List<ObjectPath>): Observable<List<GuideChannel>>
        abstract fun subscribeTunerCount(): Observable<Int>
        abstract fun subscribeAccountInfo(): Observable<AccountInfo>
        abstract fun imageURLGenerator(): Observable<ImageURLGenerator>

        abstract fun updateShowSchedule(showPath: ObjectPath, scheduleRule: ShowScheduleInfo.ScheduleRule): Observable<GuideShow>
        abstract fun updateAiringSchedule(airingPath: ObjectPath, scheduled: Boolean): Observable<GuideAiring>
        abstract fun updateAiringScheduleOffsets(airingPath: ObjectPath, offsets: ScheduleOffsets): Observable<GuideAiring>

        abstract fun deleteGuideManualProgram(programPath: ObjectPath): Completable

        companion object {
            /**
             * The factory used by the Tablo-based constructor.
             */
            @JvmStatic fun createFromTablo(tablo: Tablo): APIProvider =
                TabloAPIProvider(tablo)
        }
    }
}

// Merges each range with the next one in list order when they overlap or touch.
private fun mergeDateRanges(ranges: List<DateRange>): List<DateRange> {
    val merged = mutableListOf<DateRange>()
    // The work happens on a mutable copy, so the caller's list is not modified.
    merged.addAll(ranges)
    var index = 0
    while (index < merged.size) {
        val range = merged[index]
        val nextIndex = index + 1
        val next = merged.getOrNull(nextIndex)
        if (next != null) {
            // touches compares exact millisecond values, so a gap of even 1 ms keeps two ranges
            // apart.
            val overlaps = range.overlapsWith(next)
            val touches = range.endDate.time == next.startDate.time
            if (overlaps || touches) {
                // The merged range keeps the earlier start and the later end. Example: 8:00–8:20
                // merged with 8:10–8:15 stays 8:00–8:20.
                merged[index] = DateRange(
                    range.startDate,
                    if (range.endDate > next.endDate) range.endDate else next.endDate
                )
                merged.removeAt(nextIndex)
                // The index does not advance, so the widened range is compared with the new next
                // element. Example: after 8:00–8:20 absorbs 8:10–8:15, it then absorbs 8:15–8:40
                // to become 8:00–8:40.
                continue
            }
        }
        index = nextIndex
    }
    return merged
}
