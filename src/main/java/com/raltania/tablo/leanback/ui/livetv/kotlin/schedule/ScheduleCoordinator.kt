package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule

import android.view.View
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleGridView.AiringDetailsInfo
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleGridView.ScheduleData
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleGridView.Span
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleView.Configuration
import com.raltania.tablo.viewmodel.leanback.livetv.ChannelID
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData
import java.util.Date

/**
 * Provides state and functionality useful to views in the implementation of a [ScheduleView].
 */
class ScheduleCoordinator(
	val scrollAuthority: ScrollAuthority,
	val configuration: Configuration
) {
	/**
	 * Provides a means for external objects to control scrolling functionality of the grid view.
	 */
	interface ScrollAuthority {
		/**
		 * Sets the current position of the horizontal scroll bar to [offset].
		 */
		fun scrollTo(offset: Int, smoothScroll: Boolean = true)

		/**
		 * Retrieves the current position of the horizontal scroll bar.
		 */
		fun getScrollOffsetHorizontal(): Int
	}

	/**
	 * Provides notifications when schedule data is updated.
	 */
	interface ScheduleDataUpdatedListener {
		fun onScheduleDataUpdated(previousData: ScheduleData, nextData: ScheduleData)
	}

	interface ActiveAiringDetailsInfoListener {
		fun onActiveAiringDetailsInfoChanged(previousInfo: AiringDetailsInfo?, nextInfo: AiringDetailsInfo?)
	}


	/**
	 * The data set that provides information for which this schedule view represents.
	 */
	var scheduleData: ScheduleData = ScheduleData.createEmpty(configuration.blockAlignedNow())
		set(newValue) {
			// The old value is captured before assignment so listeners receive both; they are
			// notified even when the new value equals the old one.
			val oldValue = field
			field = newValue
			scheduleDataListeners.forEach { it.onScheduleDataUpdated(oldValue, newValue) }
		}

	/**
	 * The list of channels currently associated with a selected device's tuner.
	 * These channel items are the same channel items found within the grid view's [ScheduleData].
	 */
	var tunedChannels: Set<ChannelID> = emptySet()
		set(newValue) {
			field = newValue
			// Listeners receive only the new set, with no previous value, and fire on every
			// assignment.
			tunedChannelsListeners.forEach { it(tunedChannels) }
		}

	/**
	 * The current horizontal scroll position of the associated grid view.
	 */
	val scrollOffsetHorizontal: Int
		get() = scrollAuthority.getScrollOffsetHorizontal()

	/**
	 * The current horizontal scroll position of the associated grid view as a UTC timestamp.
	 */
	val scrollOffsetHorizontalMillis: Long
		get() = timeForOffset(scrollOffsetHorizontal)

	/**
	 * Contains unique information for the most recently seen airing item details view.  This is most
	 * notably used to correctly set the recording state of an airing items details view so that it
	 * correctly represents the state of that airing item when it is revisisted.
	 */
	var activeAiringDetailsInfo: AiringDetailsInfo? = null
		set(newValue) {
			// Listeners fire on every assignment, including a change to or from null.
			val oldValue = field
			field = newValue
			activeAiringDetailsInfoListeners.forEach { it.onActiveAiringDetailsInfoChanged(oldValue, newValue) }
		}

	/**
	 * Provides the index of the given [ChannelData] within the scrolling list of the
	 * grid view's schedule data.
	 *
	 * @param channel the channel to find.
	 * @return the index of the matching channel in the schedule data, or -1 if not found.
	 */
	fun findIndexOfChannel(channel: ChannelData): Int {
		var index = -1
		scheduleData.lineups.forEachIndexed { i, lineup ->
			if (lineup.channel.channelID == channel.channelID) {
				index = i
				// Non-local return from the inline forEachIndexed; this returns the first match,
				// so with duplicate channel IDs the earliest lineup wins.
				return index
			}
		}

		return index
	}

	/**
	 * Provides the span index within the given [ChannelData] at the given timestamp.
	 *
	 * @param channel the channel to use when searching through spans.
	 * @param time the time, in milliseconds, to search for when looking through spans.
	 * @return The index of the matching span within the channel data, or -1 if not found.
	 */
	fun findSpanIndexAtTime(channel: ChannelData, time: Long): Int {
		// Spans are treated as half-open [start, end), so a time equal to one span's end matches
		// the next span.
		val index = scheduleData.lineups.find { it.channel.channelID == channel.channelID }?.timeline?.indexOfFirst { it.start.time <= time && time < it.end.time } ?: -1
		return index
	}

	/**
	 * Provides the span within the given [ChannelData] at the given timestamp.
	 *
	 * @param channel the channel to use when searching through spans.
	 * @param time the time, in milliseconds, to search for when looking through spans.
	 * @return the matching span when found, null otherwise.
	 */
	fun findSpanAtTime(channel: ChannelData, time: Long): Span? = scheduleData.lineups.find { it.channel.channelID == channel.channelID }?.timeline?.find { it.start.time <= time && time < it.end.time }

	fun offsetForDate(date: Date): Int = offsetForTime(date.time)

	fun offsetForTime(utcTimeMs: Long): Int {
		// Times before the schedule start clamp to offset 0, so offsets are never negative.
		val duration = Math.max(0L, (utcTimeMs - scheduleData.startDate.time))
		return Math.rint(configuration.millisToPx(duration)).toInt()
	}

	fun timeForOffset(offset: Int): Long {
		// Inverse of offsetForTime, but without its clamp: a negative offset yields a time before
		// the schedule start.
		return Math.rint(scheduleData.startDate.time + configuration.pxToMillis(offset)).toLong()
	}

	/**
	 * Updates the start padding of the given view so its content items do not cause focus issues when requested.
	 *
	 * @param viewStartDate the current start date of the view associated with this padding
	 * @param viewDuration the current duration of time  the view associated with this padding displays
	 * @param normalPaddingStart the base padding to start with; the value to restore to when applicable
	 * @param normalPaddingTop the top padding to restore to
	 * @param normalPaddingEnd the end padding to restore to
	 * @param normalPaddingBottom the bottom padding to restore to
	 * @param minBlockWidth the minimum width the adjusted padding should take
	 *
	 * @return true when the view's layout changed, false otherwise
	 */
	fun updatePaddingForVisibleArea(view: View, viewStartDate: Date, viewDuration: Long, normalPaddingStart: Int, normalPaddingTop: Int, normalPaddingEnd: Int, normalPaddingBottom: Int, minBlockWidth: Int = configuration.blockWidthPx): Boolean {
		val startDateMs = scheduleData.startDate

		val startOffset = scrollOffsetHorizontal
		val startOffsetMs = startDateMs.time + configuration.pxToMillis(startOffset).toLong()

		// Clamps the view's start to the schedule start so time before the grid is never counted
		// as hidden.
		val hiddenStartDateMs = if (viewStartDate.time < startDateMs.time) startDateMs.time else viewStartDate.time
		// Only views that start before the scrolled-to time and span more than one block are
		// padded; everything else is restored to its normal padding.
		if (hiddenStartDateMs < startOffsetMs && viewDuration > configuration.blockDurationMs) {
			val hiddenWidth = Math.ceil(configuration.millisToPx((startOffsetMs - hiddenStartDateMs))).toInt()
			val numWidthLeft = Math.max(0, view.measuredWidth - hiddenWidth)
			// When the remaining visible width would fall below one block, the padding is reduced
			// so at least minBlockWidth stays showing. Example: hiddenWidth 300, measuredWidth
			// 340, minBlockWidth 100 gives 40 left, so padding grows by 300 - 60 = 240 instead of
			// 300.
			val basePaddingLeft = normalPaddingStart + if (numWidthLeft < minBlockWidth) (hiddenWidth - Math.max(0, (minBlockWidth - numWidthLeft))) else hiddenWidth
			view.setPaddingRelative(basePaddingLeft, normalPaddingTop, normalPaddingEnd, normalPaddingBottom)
			// Reports a change only when the computed padding differs from the normal start
			// padding, even though padding is always reassigned.
			return basePaddingLeft != normalPaddingStart
		}
		else {
			view.setPaddingRelative(normalPaddingStart, normalPaddingTop, normalPaddingEnd, normalPaddingBottom)
			return false
		}
	}


	/**
	 * Listeners are held strongly until removed or cleared; removal matches by equality, so a
	 * lambda must be removed by the same instance that was added.
	 */
	private val tunedChannelsListeners = mutableListOf<(Set<ChannelID>) -> Unit>()
	private val scheduleDataListeners = mutableListOf<ScheduleDataUpdatedListener>()
	private val activeAiringDetailsInfoListeners = mutableListOf<ActiveAiringDetailsInfoListener>()


	fun addScheduleDataUpdatedListener(listener: ScheduleDataUpdatedListener) {
		scheduleDataListeners.add(listener)
	}

	fun removeScheduleDataUpdatedListener(listener: ScheduleDataUpdatedListener) {
		scheduleDataListeners.remove(listener)
	}

	fun clearScheduleDataUpdatedListeners() {
		scheduleDataListeners.clear()
	}


	fun addActiveAiringDetailsInfoListener(listener: ActiveAiringDetailsInfoListener) {
		activeAiringDetailsInfoListeners.add(listener)
	}

	fun removeActiveAiringDetailsInfoListener(listener: ActiveAiringDetailsInfoListener) {
		activeAiringDetailsInfoListeners.remove(listener)
	}

	fun clearActiveAiringDetailsInfoListeners() {
		activeAiringDetailsInfoListeners.clear()
	}


	fun addTunedChannelsListener(listener: (Set<ChannelID>) -> Unit) {
		tunedChannelsListeners.add(listener)
	}

	fun removeTunedChannelsListener(listener: (Set<ChannelID>) -> Unit) {
		tunedChannelsListeners.remove(listener)
	}

	fun clearTunedChannelsListeners() {
		tunedChannelsListeners.clear()
	}
}
