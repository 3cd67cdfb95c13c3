/*
 * Feeds a RecyclerView one ChannelLineupView per ChannelLineupAdapter. Writing scheduleData
 * rebuilds or refreshes those adapters, and each new adapter list is diffed into item
 * notifications. While attached, it tracks tuned channels through the coordinator and runs one
 * pulsing animator shared by all rows. Between resume and pause it realigns every visible row's
 * scroll offset once a second.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule

import android.animation.ValueAnimator
import android.os.Build
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.ChannelLineupAdapter
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.ChannelLineupView
import com.raltania.tablo.ui.children
import com.raltania.tablo.viewmodel.leanback.livetv.ChannelID
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.properties.Delegates
import timber.log.Timber

private val DEBUG_LOGGING_ENABLED = false

/**
 * Receives ScheduleData:
 *   * ChannelLineups
 *   * Schedule start Date
 *
 * When the number of channels changes, it creates an adapter for each channel in the lineups: ChannelLineupAdapter.
 * On every change, each ChannelLineupAdapter is given its new ChannelLineup, and rows are refreshed
 * when the start date moved.
 */
class ScheduleGridAdapter(val coordinator: ScheduleCoordinator) :
    RecyclerView.Adapter<ScheduleGridAdapter.ViewHolder>() {

    private var onCorrectScrollPositionListener: (() -> Unit)? = null

    /**
     * Each write runs in order: adapters are rebuilt if needed, every adapter is given its lineup
     * by index, and rows are rebound only when the start time moved.
     */
    var scheduleData by Delegates.observable<ScheduleGridView.ScheduleData?>(null) { _, previous, value ->
        if (DEBUG_LOGGING_ENABLED) Timber.d("scheduleData.write: update startDate = ${value?.startDate}")

        // This also fires on the first non-null value, since the previous size is null then. With
        // an equal count, the existing adapters are reused and only receive new lineups by index.
        if (value != null && previous?.lineups?.size != value.lineups.size) {
            if (DEBUG_LOGGING_ENABLED) Timber.d("scheduleData.write: number of channels changed, making new adapters")
            lineupAdapters = value.lineups.map {
                ChannelLineupAdapter(it.channel, coordinator)
            }
        }

        if (value != null) {
            if (DEBUG_LOGGING_ENABLED) Timber.d("scheduleData.write: updating each row")
            lineupAdapters.forEachIndexed { idx, lineupAdapter ->
                if (DEBUG_LOGGING_ENABLED) Timber.d("scheduleData.write: updating ${lineupAdapter.channel.number}")
                lineupAdapter.channelLineup = value.lineups[idx]

                // Start times are compared in milliseconds, so a reload from the same start leaves
                // rows alone. On the first value, previous is null and the rows come from the diff
                // inserts instead.
                if (previous != null && previous.startDate.time != value.startDate.time) {
                    if (DEBUG_LOGGING_ENABLED) Timber.d("scheduleData.write: previous.startDate = ${previous.startDate}, value.startDate = ${value.startDate}")
                    notifyItemChanged(idx, lineupAdapter)
                }
            }
        } else {
            // Clearing to null empties the list, which dispatches a removal for every row.
            lineupAdapters = emptyList()
        }

        if (DEBUG_LOGGING_ENABLED) Timber.d("scheduleData.write: complete")
    }

    /**
     * Every assignment is diffed against the old list on the calling thread and dispatched
     * straight to this adapter, so writes belong on the main thread.
     */
    private var lineupAdapters: List<ChannelLineupAdapter> by Delegates.observable(emptyList()) { _, previous, value ->
        if (DEBUG_LOGGING_ENABLED) Timber.d("lineupAdapters.write: update")
        val diff = calculateDiff(previous, value)
        diff.dispatchUpdatesTo(this)
    }

    fun resume() {
        // Disposing first keeps a second resume from leaving two intervals running.
        scrollPositionCorrectorDisposable?.dispose()
        scrollPositionCorrectorDisposable = startScrollPositionCorrector()
    }

    fun pause() {
        scrollPositionCorrectorDisposable?.dispose()
        scrollPositionCorrectorDisposable = null
    }

    private var scrollPositionCorrectorDisposable: Disposable? = null
    /**
     * LATEST drops ticks that pile up while the main thread is busy, so a slow frame triggers one
     * correction rather than a burst.
     */
    private fun startScrollPositionCorrector() = Observable.interval(1000, TimeUnit.MILLISECONDS)
        .toFlowable(BackpressureStrategy.LATEST)
        .toObservable()
        .observeOn(AndroidSchedulers.mainThread())
        .safeSubscribe {
            // This is null while detached, so ticks then do nothing.
            onCorrectScrollPositionListener?.invoke()
        }

    class ViewHolder(val view: ChannelLineupView) : RecyclerView.ViewHolder(view)

    init {
        /**
         * Ids come from the channel object id in getItemId, letting the RecyclerView keep a row's
         * view across diffs.
         */
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (DEBUG_LOGGING_ENABLED) Timber.d("onCreateViewHolder() parent = $parent")

        val context = parent.context
        val lineupView = ChannelLineupView(context)

        return ViewHolder(lineupView)
    }

    override fun getItemId(position: Int): Long =
        lineupAdapters[position].channel.path.objectID.toLong()

    override fun getItemCount(): Int = lineupAdapters.count()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.view
        val adapter = lineupAdapters[position]

        if (DEBUG_LOGGING_ENABLED) Timber.d("onBindViewHolder() channel = ${adapter.channel.number}, adapter = $adapter")

        view.bind(adapter)

        // A recycled view may still hold another channel's horizontal offset, so it is aligned to
        // the coordinator at once instead of waiting for the next tick.
        view.resetScrollOffset(coordinator)
        view.tunerAnimator = tunerAnimator

        // This reads the last set delivered by the listener, which is empty until the first
        // delivery.
        view.isTuned = adapter.channel.channelID in tunedChannels

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation rises with position, so each row draws above the rows before it; row 3
            // gets 3f and sits over row 2.
            view.elevation = position.toFloat()
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        onCorrectScrollPositionListener = {
            recyclerView.children.filterIsInstance<ChannelLineupView>().forEach {
                it.resetScrollOffset(coordinator)
            }
        }

        // Removing a listener left from an earlier attach keeps only one registered.
        tunedChannelsListener?.let { coordinator.removeTunedChannelsListener(it) }

        val l: (Set<ChannelID>) -> Unit = { tuned ->
            tunedChannels = tuned

            recyclerView.children.filterIsInstance<ChannelLineupView>().forEach {
                val channel = it.channel
                // Rows that are not bound yet have no channel and are shown untuned.
                it.isTuned = channel != null && channel.channelID in tunedChannels
            }
        }

        coordinator.addTunedChannelsListener(l)
        tunedChannelsListener = l

        tunerAnimator.start()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        onCorrectScrollPositionListener = null
        tunedChannelsListener?.let { coordinator.removeTunedChannelsListener(it) }

        tunerAnimator.end()
    }

    private var tunedChannelsListener: ((Set<ChannelID>) -> Unit)? = null
    private var tunedChannels: Set<ChannelID> = emptySet()

    /**
     * One animator is shared by all rows: it runs from 0 to 1 over 1000 ms, then back, repeating
     * until detach ends it.
     */
    private val tunerAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
        duration = 1000
    }

    companion object {
        private fun calculateDiff(
            previous: List<ChannelLineupAdapter>,
            next: List<ChannelLineupAdapter>
        ): DiffUtil.DiffResult {
            // Rows match by channel ID and count as unchanged when their lineups are equal.
            // Passing true turns on move detection, so reordered channels are dispatched as moves.
            return DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    previous[oldItemPosition].channel.channelID == next[newItemPosition].channel.channelID

                override fun getOldListSize(): Int = previous.count()

                override fun getNewListSize(): Int = next.count()

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    previous[oldItemPosition].channelLineup == next[newItemPosition].channelLineup
            }, true)
        }
    }
}
