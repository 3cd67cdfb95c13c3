package com.raltania.tablo.ui.player

import com.raltania.player.Player
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.objects.player.CutInfo
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Deque
import timber.log.Timber

/**
 * Monitors a [Player] for transitions in and out of [CutInfo.Cut]s. When a transition is imminent,
 * it calls a specific callback sequence that requires a UI response. Once that response
 * is complete, the [CutTransitionController] continues to monitor the player position for more
 * transitions.
 *
 * This class maintains playback position history. When the position history indicates that you
 * are playing into a cut, the transition sequence will be triggered.
 */
class CutTransitionController {
    data class DebugStats(
        val autoSkipEnabled: Boolean,
        val skipInProgress: Boolean,
        val skipAvailable: Boolean,
        val shouldSkip: Boolean,
        val nextCut: CutInfo.Cut?,
        val lastCut: CutInfo.Cut?
    )

    interface Listener {
        /**
         * Must call onTransitionStarted to proceed with transition
         */
        fun onStartTransition(cut: CutInfo.Cut, onTransitionStarted: () -> Unit)

        /**
         * Must call onTransitionPerformed to proceed with transition
         */
        fun onPerformTransition(cut: CutInfo.Cut, onTransitionPerformed: () -> Unit)

        /**
         * Must call onTransitionFinished to proceed with transition
         */
        fun onFinishTransition(cut: CutInfo.Cut, onTransitionFinished: () -> Unit)
    }

    companion object {
        /**
         * If an entry is too far behind the current position, we know that a transition is not imminent.
         * Only save this much history.
         */
        private const val HISTORY_SIZE = 300

        /**
         * Difference in seconds between the newest history entry and an older one that marks
         * the history as consecutive ("natural") playback.
         */
        private const val NATURAL_PLAYBACK_THRESHOLD = 3L
    }

    private data class HistoryEntry(
        val positionMillis: Long,
        val positionSeconds: Long,
        val intersectingCut: CutInfo.Cut? = null
    ) {
        val intersectsCut: Boolean
            get() = intersectingCut != null

        override fun toString(): String {
            return "Entry(position=$positionSeconds, " +
                   "intersects: $intersectsCut)"
        }
    }

    private val positionHistory: Deque<HistoryEntry> = ArrayDeque()
    /**
     * Push adds to the head, so first is the newest entry. On an empty history, any returns false
     * without running the lambda, so first is never read then.
     */
    private val historyIsConsecutive
        get() = positionHistory.any { entry ->
            (positionHistory.first.positionSeconds - entry.positionSeconds) == NATURAL_PLAYBACK_THRESHOLD
        }

    // Entries from the newest one up to and including the one at the threshold; empty if none reaches it.
    private val consecutiveRange: List<HistoryEntry>
        get() {
            val range = ArrayList<HistoryEntry>()
            for (entry in positionHistory) {
                range.add(entry)
                // With a newest entry at 120 s and older entries at 119, 118 and 117 s, the range
                // stops at 117. A seek that jumps past the 3 s gap finds no match here.
                if ((positionHistory.first.positionSeconds - entry.positionSeconds) == NATURAL_PLAYBACK_THRESHOLD) {
                    return range
                }
            }
            return emptyList()
        }

    /**
     * Checked only when historyIsConsecutive holds, so consecutiveRange is non-empty and
     * first()/last() have elements. Range first is the newest entry and last is the one three
     * seconds older; entering means the newest is in a cut while the older one was outside it or
     * in a different cut.
     */
    private val isEnteringCut: Boolean
        get() = historyIsConsecutive && consecutiveRange.let { range ->
            range.first().let { first ->
                range.last().let { last ->
                    first.intersectsCut && (!last.intersectsCut || last.intersectingCut != first.intersectingCut)
                }
            }
        }

    private val skipAheadAvailableProperty = BehaviorSubject.createDefault(false)

    val observeSkipAheadAvailable: Observable<Boolean>
        get() = skipAheadAvailableProperty.distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())

    val skipAheadAvailable: Boolean
        get() = skipAheadAvailableProperty.value

    var cutInfo: CutInfo? = null

    var listener: Listener? = null

    var enabled = true

    var autoSkipEnabled = true

    var debugStatsListener: ((DebugStats) -> Unit)? = null

    /**
     * A valid cut transition is in progress. Prevents calling [skipAhead] twice.
     */
    private var transitionInProgress = false
    val isCutSkipInProgress: Boolean
        get() = transitionInProgress
    val skipInProgress: Boolean
        get() = transitionInProgress

    private var lastSkippedCut: CutInfo.Cut? = null

    /**
     * Subscribe to a [Player] to monitor transitions within and out of the
     * specified [cutInfo].
     *
     * Resets the controller and keeps monitoring until the returned disposable is disposed.
     */
    fun bindPlayer(player: Player): CompositeDisposable = compositeDisposable {
        // Clears history from any earlier binding before new positions arrive.
        reset()
        // Repeated reports of the same millisecond position add no history entries.
        val disposable = player.subscribePositionMs()
            .distinctUntilChanged()
            .safeSubscribe { positionMs ->
                if (!enabled) {
                    // While disabled, no history is recorded, and skip-ahead is reported as
                    // unavailable.
                    skipAheadAvailableProperty.onNext(false)
                    return@safeSubscribe
                }

                // Rounds to the nearest second, with halves going to even: 2499 ms gives 2, 2500
                // ms gives 2, and 3500 ms gives 4. Several millisecond positions can share one
                // second value.
                val positionSeconds = Math.rint((positionMs / 1000f).toDouble()).toFloat().toLong()
                val cut = intersectingCutFor(positionMillis = positionMs)

                val entry = HistoryEntry(
                    positionMillis = positionMs,
                    positionSeconds = positionSeconds,
                    intersectingCut = cut
                )

                // Newest at the head, oldest removed from the tail, so at most HISTORY_SIZE
                // entries are kept.
                positionHistory.push(entry)
                if (positionHistory.size > HISTORY_SIZE) {
                    positionHistory.removeLast()
                }

                val isInCut = entry.intersectsCut
                val shouldSkip = autoSkipEnabled && isEnteringCut

                // Skip-ahead is offered whenever the newest position is inside any cut, even when
                // auto-skip is off or the cut was already skipped.
                skipAheadAvailableProperty.onNext(isInCut)

                // Evaluated on every position update while entering. skipAhead's in-progress and
                // last-skipped checks keep the same cut from starting several transitions.
                if (shouldSkip && entry.intersectingCut != null) {
                    skipAhead(cut = entry.intersectingCut)
                }

                emitDebugStats(
                    positionMs = positionMs,
                    skipAvailable = isInCut,
                    shouldSkip = shouldSkip
                )
            }

        +disposable
    }

    /**
     * Initiate a [CutInfo.Cut] transition from the specified [cut], or
     * from the cut at the most recent position if [cut] is null.
     *
     * Does nothing if the controller is not [enabled].
     *
     * A cut transition is only initiated if there isn't already one in progress.
     *
     * The controller ignores the [cut] it last performed a transition for.
     */
    fun skipAhead(cut: CutInfo.Cut? = null) {
        if (!enabled) {
            Timber.w("skipAhead: Not enabled.")
            return
        }

        if (transitionInProgress) {
            Timber.w("skipAhead: Transition already in progress. Ignoring.")
            return
        }

        // Compared with equals, so a null cut never matches here and falls through to the newest
        // entry's cut.
        if (lastSkippedCut != null && lastSkippedCut == cut) {
            Timber.w("skipAhead: Cut has already been skipped. Ignoring.")
            return
        }

        val nextCut = cut ?: positionHistory.peekFirst()?.intersectingCut
        if (nextCut == null) {
            Timber.w("skipAhead: Could not find cut to skip. Ignoring.")
            return
        }

        // Without a listener, no state changes and no transition starts.
        listener?.let { listener ->
            lastSkippedCut = cut
            // Stays true until the listener has invoked all three callbacks in order. If any
            // callback is never called, later skipAhead calls are ignored.
            transitionInProgress = true

            listener.onStartTransition(cut = nextCut) {
                listener.onPerformTransition(cut = nextCut) {
                    listener.onFinishTransition(cut = nextCut) {
                        transitionInProgress = false
                    }
                }
            }
        }
    }

    /**
     * Mark skip ahead as unavailable and clear the playback history.
     */
    fun reset() {
        // Subscribers to observeSkipAheadAvailable see false immediately. transitionInProgress and
        // lastSkippedCut are not cleared here.
        skipAheadAvailableProperty.onNext(false)
        positionHistory.clear()
    }

    /**
     * Returns the [CutInfo.Cut] that intersects with [positionMillis], or null if none was found.
     */
    private fun intersectingCutFor(positionMillis: Long) = cutInfo?.intersectingCutFor(positionMillis)

    /**
     * Returns the next [CutInfo.Cut] that intersects with [positionMillis], or null if none was found.
     */
    private fun nextIntersectingCutFor(positionMillis: Long) = cutInfo?.nextIntersectingCutFor(positionMillis)

    private fun emitDebugStats(positionMs: Long, skipAvailable: Boolean, shouldSkip: Boolean) {
        // Built only when a listener is set. nextCut is looked up on every update for the stats
        // alone.
        debugStatsListener?.invoke(
            DebugStats(
                autoSkipEnabled = autoSkipEnabled,
                skipInProgress = skipInProgress,
                skipAvailable = skipAvailable,
                shouldSkip = shouldSkip,
                nextCut = nextIntersectingCutFor(positionMs),
                lastCut = lastSkippedCut
            )
        )
    }
}
