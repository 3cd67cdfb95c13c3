/*
 * Turns a Schedule into grid data for a listener by loading one channel-and-time window and
 * re-subscribing to a wider window as the visible region moves. Setting `schedule`, calling
 * reloadFromDate and calling notifyVisibleRegionChanged each push into a BehaviorSubject, and
 * load() wires these subjects into three pipelines. bindWindow builds initial view data for every
 * channel from the start date, then subscribes to live updates for an expanded window around the
 * visible region. It converts each update to ScheduleData off the main thread and hands it to
 * scheduleDataListener on the main thread. bindAutoAdvance moves the start date forward at each
 * block boundary, and unload() disposes everything that load() created.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleGridView.ChannelLineup
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleGridView.ScheduleData
import com.raltania.tablo.leanback.ui.livetv.schedule.ScheduleRegion
import com.raltania.tablo.model.dates.DateRange
import com.raltania.tablo.model.dates.DateUtil
import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.kotlin.extensions.time.plus
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.leanback.livetv.ChannelID
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelRange
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Schedule
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.TimeSpan
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ViewData
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.Window
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.internal.schedulers.ImmediateThinScheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import timber.log.Timber
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Guards every Timber.d call in this file, so no debug output is produced while it is false.
 */
private val DEBUG_LOGGING_ENABLED = false

/**
 * Block alignment and block duration come from coordinator.configuration. The expansion margins,
 * load duration and update throttle come from config.
 */
class SlidingWindowScheduleProvider(
    private val coordinator: ScheduleCoordinator,
    private val config: Config = Config()
) : ScheduleProvider {
    /**
     * guideLimitDate caps the end of the initial load. When tunedChannelsProperty is null,
     * bindTunedChannels reports an empty set.
     */
    data class ScheduleInfo(
        val schedule: Schedule,
        val gridStartDate: Date? = null,
        val guideLimitDate: Date? = null,
        val tunedChannelsProperty: Observable<Set<ChannelID>>? = null
    )

    /**
     * viewData is the accumulated window data, which later subscriptions reuse as their starting
     * point; scheduleGridData is the form handed to the listener.
     */
    data class ProcessedScheduleData(
        val viewData: ViewData,
        val scheduleGridData: ScheduleData
    )

    open class Config {
        /** How far out to load schedule data at a time */
        val defaultAvailableDurationMs = TimeUnit.HOURS.toMillis(24)

        /**
         * Used by throttleLast in subscribeWindow: within each 1 s interval, only the most recent
         * accumulated ViewData is emitted.
         */
        val throttleIntervalMs = TimeUnit.SECONDS.toMillis(1)

        /**
         * Channels added before the first visible channel by expandWindow, which clamps the result
         * to the loaded window.
         */
        val expandPreChannels = 2

        val expandPostChannels = 6

        /**
         * Time added before the visible start by expandWindow, so a region starting at 12:00
         * subscribes from 10:30 unless the loaded window starts later.
         */
        val expandPreTimeIntervalMs = TimeUnit.MINUTES.toMillis(90)

        val expandPostTimeIntervalMs = TimeUnit.MINUTES.toMillis(90)

        val segmentIntervalMs = TimeUnit.MINUTES.toMillis(30)
    }

    /**
     * Invoked on the main thread with each processed grid, after latestProcessedData has been
     * updated.
     */
    override var scheduleDataListener: ((ScheduleData) -> Unit)? = null

    /**
     * The getter reads the subject rather than the backing field. Assigning null throws at
     * value!!, so only non-null ScheduleInfo can be set.
     */
    var schedule: ScheduleInfo? = null
        get() = if (scheduleProperty.hasValue()) {
            scheduleProperty.value
        } else {
            null
        }
        set(value) {
            field = value
            scheduleProperty.onNext(value!!)
        }

    /**
     * Kept so unload() can dispose the pipelines that load() started.
     */
    private var disposable: CompositeDisposable? = null
    
    override var tunedChannelsListener: ((Set<ChannelID>) -> Unit)? = null

    /**
     * The subjects are BehaviorSubjects, so a schedule, start date or region pushed before load()
     * is replayed to these pipelines once they subscribe.
     */
    fun load(): Disposable = compositeDisposable {
        +(bindWindow())
        +(bindTunedChannels())
        +(bindAutoAdvance())
    }.also { disposable = it }

    fun unload() {
        // When load() has not been called, disposable is null and this does nothing.
        disposable?.dispose()
        disposable = null
    }

    // - begin ScheduleProvider implementation

    override fun notifyVisibleRegionChanged(region: ScheduleRegion) {
        // Only the start date is aligned to a block; the channels and duration pass through
        // unchanged into the new region.
        val aligned = coordinator.configuration.alignToBlock(
            region.startDate)
        visibleRegionProperty.onNext(ScheduleRegion(region.channels, aligned, region.durationMillis))
    }

    override fun reloadFromDate(start: Date) {
        // Because both consumers of startDateProperty apply distinctUntilChanged, two requests
        // that align to the same block trigger only one reload.
        val aligned = coordinator.configuration.alignToBlock(start)
        if (DEBUG_LOGGING_ENABLED)
            Timber.d("reloadFromDate() start = ${aligned}")
        
        startDateProperty.onNext(aligned)
    }

    // - end ScheduleProvider implementation

    private val startDateProperty: BehaviorSubject<Date> = BehaviorSubject.create()

    private val visibleRegionProperty: BehaviorSubject<ScheduleRegion> = BehaviorSubject.create()

    private val scheduleProperty: BehaviorSubject<ScheduleInfo> = BehaviorSubject.create()

    /**
     * Written on the main thread with each delivered grid. createInitialViewDataFor shifts it
     * instead of reading again, and bindWindow starts from it when the channels and window start
     * still match.
     */
    private var latestProcessedData: ProcessedScheduleData? = null

    /**
     * The expanded window now being subscribed. It is cleared for each new initial view data, so
     * the first region after a reload always causes a subscription.
     */
    private var subscribedWindow: Window? = null

    /**
     * For each distinct start date, a start inside the last block duration is kept and an older
     * one is replaced by the block containing now. One block is added and the result is aligned.
     * With 30-minute blocks, a start of 10:00 gives 10:30, and the timer waits until then.
     * Emitting that date calls reloadFromDate, which restarts this chain. switchMap cancels a
     * pending timer when a newer start date arrives.
     */
    private fun bindAutoAdvance(): Disposable = startDateProperty.distinctUntilChanged()
        .switchMap {
            val startDate =
                if (it.after(Date(Date().time - coordinator.configuration.blockDurationMs))) {
                    it
                } else {
                    val now = Date()
                    coordinator.configuration.alignToBlock(now)
                }

            val nextBlock = coordinator.configuration.alignToBlock(
                startDate + coordinator.configuration.blockDurationMs)

            // If the boundary has already passed, the delay is 0 and the timer fires at once
            // instead of receiving a negative delay.
            val timeUntilMs = max(0L, nextBlock.time - Date().time);
            if (DEBUG_LOGGING_ENABLED) {
                Timber.d("bindAutoAdvance() " +
                    "nextBlock = ${nextBlock}, timeUntilMs = $timeUntilMs")
            }
            Observable.timer(timeUntilMs,
                TimeUnit.MILLISECONDS).take(1).map {
                nextBlock
            }
        }
        .observeOn(AndroidSchedulers.mainThread())
        .safeSubscribe {
            // Feeds the next block back into startDateProperty, which both advances the grid and
            // schedules the following tick.
            reloadFromDate(it)
        }

    /**
     * For each schedule and then each distinct start date, the initial view data is built once.
     * Visible regions are then mapped to subscriptions of expanded windows, and switchMap drops
     * the work for any superseded schedule or start date.
     */
    private fun bindWindow() = compositeDisposable {
        val observable =
        scheduleProperty.switchMap { info ->
            startDateProperty.distinctUntilChanged()
                .map { start ->
                    if (DEBUG_LOGGING_ENABLED)
                        Timber.d("[NVDBG] bindWindow() start = ${start}")
                    
                    val schedule = info.schedule
                    val limitDate = info.guideLimitDate

                    // Determine the number of channels for which to load data initially.
                    val columnRange = ChannelRange(0, schedule.channels.size)

                    // Determine the initial duration for which to load data.
                    val dateRange = DateRange(start, start + config.defaultAvailableDurationMs)
                    if (DEBUG_LOGGING_ENABLED)
                        Timber.d("[NVDBG] bindWindow() dateRange = ${dateRange}")

                    // If we have a limit date for the guide, limit the date range for initial load.
                    val limitedDateRange = if (limitDate == null) {
                        dateRange
                    } else {
                        if (DEBUG_LOGGING_ENABLED)
                            Timber.d("[NVDBG] bindWindow() limitDate = ${limitDate}")

                        // roundDown = false aligns the limit to a block edge without moving it
                        // earlier, so the block that contains the limit stays in the load.
                        val alignedLimitDate = coordinator.configuration.alignToBlock(limitDate, roundDown = false)
                        if (DEBUG_LOGGING_ENABLED)
                            Timber.d("[NVDBG] bindWindow() endDate = ${alignedLimitDate}")
                        // A limit earlier than the start gives an empty range starting at start
                        // instead of an inverted range.
                        val adjustedEndDate = if (alignedLimitDate.time < start.time) start else alignedLimitDate
                        if (DEBUG_LOGGING_ENABLED)
                            Timber.d("[NVDBG] bindWindow() endDate = ${adjustedEndDate}")
                        val adjustedDateRange = DateRange(start, adjustedEndDate)
                        if (DEBUG_LOGGING_ENABLED)
                            Timber.d("[NVDBG] bindWindow() dateRange = ${adjustedDateRange}")
                        adjustedDateRange
                    }

                    // Construct the window which will guide our initial load.
                    val fixedWindow = Window(columnRange, limitedDateRange)
                    if (DEBUG_LOGGING_ENABLED)
                        Timber.d("[NVDBG] bindWindow() fixedWindow = ${fixedWindow}")

                    // May reuse latestProcessedData shifted to this range, so already loaded
                    // airings appear before any new read completes.
                    createInitialViewDataFor(fixedWindow, schedule)
                }
                .switchMap { initialViewData ->
                    subscribedWindow = null
                    // Region work runs on a new thread, and distinctUntilChanged drops repeated
                    // identical regions.
                    visibleRegionProperty
                        .subscribeOn(Schedulers.newThread())
                        .distinctUntilChanged()
                        .map { region ->
                            // If the visible region ends before the loaded window, move it to the
                            // start of the loaded window.
                            if (region.endDate.before(initialViewData.window.start)) {
                                ScheduleRegion(
                                    region.channels,
                                    initialViewData.window.start,
                                    region.durationMillis
                                )
                            } else {
                                region
                            }
                        }
                        // Pass the first region through immediately, throttle the following ones.
                        .publish {
                            // publish shares one upstream subscription between both branches.
                            // Later regions are throttled by a fixed 1 s here rather than by
                            // config.throttleIntervalMs.
                            it.take(1)
                                .concatWith(it.skip(1).throttleLast(1L, TimeUnit.SECONDS))
                        }
                        .observeOn(ImmediateThinScheduler.INSTANCE)
                        .filter { region ->
                            subscribedWindow?.let { !Window(region.channels.start, region.channels.length,
                                    region.startDate, region.durationMillis).isSubwindowOf(it) } ?: true
                        }
                        .switchMap { visibleRegion ->
                            if (DEBUG_LOGGING_ENABLED)
                                Timber.d("[NVDBG] bindWindow() region = ${visibleRegion}")

                            // Builds the window from the region, whose channels give the start and
                            // length and whose start date and duration give the time range.
                            val visibleWindow = Window(visibleRegion.channels.start, visibleRegion.channels.length,
                                    visibleRegion.startDate, visibleRegion.durationMillis)
                            if (DEBUG_LOGGING_ENABLED)
                                Timber.d("[NVDBG] bindWindow() visibleWindow = ${visibleWindow}")

                            val latest = latestProcessedData
                            // Reuses accumulated data only when the channel list and window start
                            // both match the initial data, so updates already received are not
                            // replaced by an older read.
                            val latestIsCompatible = latest != null &&
                                    latest.viewData.channels == initialViewData.channels &&
                                    latest.viewData.window.start == initialViewData.window.start
                            if (DEBUG_LOGGING_ENABLED)
                                Timber.d("[NVDBG] bindWindow() latestIsCompatible = ${latestIsCompatible}")

                            var viewData = initialViewData
                            if (latest != null && latestIsCompatible) {
                                if (DEBUG_LOGGING_ENABLED)
                                    Timber.d("[NVDBG] bindWindow() using latest.viewData = ${latest.viewData}")
                                viewData = latest.viewData
                            } else {
                                if (DEBUG_LOGGING_ENABLED)
                                    Timber.d("[NVDBG] bindWindow() using initialViewData = ${viewData}")
                            }

                            // With no current window, or with the visible window leaving it, the
                            // expanded window is subscribed and switchMap disposes the previous
                            // inner stream. Otherwise nothing new is emitted.
                            if (subscribedWindow == null) {
                                val expandedWindow = expandWindow(viewData, visibleWindow)
                                if (DEBUG_LOGGING_ENABLED)
                                    Timber.d("[NVDBG] bindWindow() " +
                                    "resubscribeForVisibleWindow: No previous window" +
                                    " -- subscribing to expanded window: ${expandedWindow}")

                                subscribedWindow = expandedWindow
                                subscribeWindow(viewData, expandedWindow, info.schedule)
                            } else if (!visibleWindow.isSubwindowOf(subscribedWindow!!)) {
                                val expandedWindow = expandWindow(viewData, visibleWindow)
                                if (DEBUG_LOGGING_ENABLED) Timber.d(
                                    "[NVDBG] bindWindow() " +
                                    "resubscribeForVisibleWindow: Left previous window -- " +
                                    "resubscribing to expanded window: ${expandedWindow}")
                                subscribedWindow = expandedWindow
                                subscribeWindow(viewData, expandedWindow, info.schedule)
                            } else {
                                Observable.empty()
                            }
                        }
                        .observeOn(Schedulers.computation())
                        .map {
                            // Runs on the computation scheduler, so the conversion to grid spans
                            // stays off the main thread.
                            val transformed = transformScheduleViewData(it)
                            ProcessedScheduleData(it, transformed)
                        }
                }
        }
        .observeOn(AndroidSchedulers.mainThread())

        +(observable.safeSubscribe { data ->
            if (DEBUG_LOGGING_ENABLED) Timber.d("bindWindow() updating latestProcessedData")
            // Stored before the listener is invoked, so any reload triggered from the listener
            // sees this data.
            latestProcessedData = data
            scheduleDataListener?.invoke(data.scheduleGridData)
        })
    }

    /**
     * A new schedule replaces the tuned-channel stream. When the schedule has none, a single empty
     * set is reported.
     */
    private fun bindTunedChannels() = scheduleProperty.switchMap { info ->
        info.tunedChannelsProperty ?: setOf<ChannelID>().observe()
    }
        .observeOn(AndroidSchedulers.mainThread())
        .safeSubscribe { data ->
            tunedChannelsListener?.invoke(data)
        }

    private fun subscribeWindow(
        initialViewData: ViewData,
        window: Window,
        schedule: Schedule
    ): Observable<ViewData> {
        // scan starts with initialViewData and merges each update into the running result through
        // applyUpdatedViewData. throttleLast then limits how often that running result reaches the
        // grid.
        val obs = schedule.subscribe(window)
            .scan(initialViewData) { accum: ViewData, newData: ViewData ->
                accum.applyUpdatedViewData(newData)
            }
            .throttleLast(config.throttleIntervalMs, TimeUnit.MILLISECONDS)

        return obs
    }

    /**
     * When the channel list is unchanged, the previous data is shifted to the new window's date
     * range. Otherwise the schedule is read, and the schedule is also read when nothing has been
     * processed yet.
     */
    private fun createInitialViewDataFor(window: Window, schedule: Schedule): ViewData {
        return latestProcessedData?.let { latest ->
            if (latest.viewData.channels == schedule.channels) {
                latest.viewData.shift(window.dateRange)
            } else {
                schedule.read(window)
            }
        } ?: schedule.read(window)
    }

    /**
     * Adds the configured margins around the visible window and clamps them to the loaded window.
     * For visible channels 10–20 inside loaded channels 0–50, the result is channels 8–26, length
     * 18. For a visible range of 12:00–13:00 inside a load starting at 10:00, the result is
     * 10:30–14:30. The duration is floored at 0.
     */
    private fun expandWindow(initialViewData: ViewData, window: Window): Window {
        val fromChannel = max(
                window.channelRange.start - config.expandPreChannels,
                initialViewData.window.channelRange.start)
        val toChannel = min(
                window.channelRange.end + config.expandPostChannels,
                initialViewData.window.channelRange.end)

        val startTimestamp = max(
                DateUtil.dateByAddingInterval(window.dateRange.startDate, -config.expandPreTimeIntervalMs).time,
                initialViewData.window.dateRange.startDate.time)
        val endTimestamp = min(
                DateUtil.dateByAddingInterval(window.dateRange.endDate, config.expandPostTimeIntervalMs).time,
                initialViewData.window.dateRange.endDate.time)

        return Window(
                fromChannel,
                toChannel - fromChannel,
                Date(startTimestamp),
                max(0L, endTimestamp - startTimestamp))
    }

    /**
     * Each channel's timeline becomes grid spans. Only airings are clipped to the window; unknown,
     * empty and error spans keep their own start and end. A channel with no timeline gets an empty
     * list.
     */
    private fun transformScheduleViewData(viewData: ViewData): ScheduleData {
        val start = viewData.window.start
        val end = viewData.window.dateRange.endDate
        val durationMillis = end.time - start.time
        val channels = viewData.channels.map { channel ->
            val channelData = viewData.timelines[channel]?.map { timeSpan: TimeSpan ->
                when (timeSpan.kind) {
                    TimeSpan.Kind.UNKNOWN ->
                        ScheduleGridView
                                .Span.Unknown(
                                channel.channelID,
                                timeSpan.start,
                                timeSpan.end
                            )

                    TimeSpan.Kind.AIRING ->
                        ScheduleGridView.Span.Airing(
                                channel.channelID,
                                startForAiring(timeSpan, start, durationMillis),
                                endForAiring(timeSpan, start, durationMillis),
                                timeSpan.airingData.get()
                            )

                    TimeSpan.Kind.EMPTY ->
                        ScheduleGridView.Span.Empty(
                                channel.channelID,
                                timeSpan.start,
                                timeSpan.end
                            )

                    TimeSpan.Kind.ERROR ->
                        ScheduleGridView.Span.Error(
                                channel.channelID,
                                timeSpan.start,
                                timeSpan.end,
                                UserException.unknownError()
                            )

                    // A span without a kind cannot be placed on the grid, so it stops the
                    // conversion with an exception.
                    null -> throw IllegalStateException("TimeSpan's Kind is null: $timeSpan")
                }
            }
                ?.filter {
                    // Keeps spans that end strictly after the window start. A span ending exactly
                    // at the start is dropped.
                    it.end.time > start.time
                }
                ?: listOf()

            ChannelLineup(channel, channelData)
        }

        return ScheduleData(start, durationMillis, channels)
    }

    /**
     * Clamps an airing's start to the window start, so an airing from 9:45 in a window starting at
     * 10:00 is drawn from 10:00.
     */
    private fun startForAiring(timeSpan: TimeSpan, scheduleStartDate: Date, scheduleDurationMs: Long): Date =
        timeSpan.start.let { localDate ->
            if (localDate.time < scheduleStartDate.time) {
                scheduleStartDate
            } else {
                localDate
            }
        }

    /**
     * Clamps an airing's end to the window end, which is the start plus the duration. In a 24-hour
     * window from 10:00, an airing running past 10:00 the next day ends at that point.
     */
    private fun endForAiring(timeSpan: TimeSpan, scheduleStartDate: Date, scheduleDurationMs: Long): Date {
        val endTimeMs = scheduleStartDate.time + scheduleDurationMs
        return if (timeSpan.end.time > endTimeMs) {
            Date(endTimeMs)
        } else {
            timeSpan.end
        }
    }
}
