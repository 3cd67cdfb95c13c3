package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.timeline

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleCoordinator
import com.raltania.tablo.model.kotlin.extensions.time.snapToIntervalMultipleFromStartOfDay
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/**
 * Produces one view per time interval covering the current range, in either block or day
 * granularity.
 */
class TimelineAdapter(private val coordinator: ScheduleCoordinator) : RecyclerView.Adapter<TimelineAdapter.ViewHolder>() {
  init {
    setHasStableIds(true)
  }

  private var _range: RangeInfo = createDefaultRange(coordinator)
    set(value) {
      val previousRange = field
      field = value

      recalculateItems(value)

      // Items are already diffed by recalculateItems above; a shifted start moves every item's
      // position, so the whole list is also invalidated to rebind all views.
      if (previousRange.startDate.time != value.startDate.time) {
        // Start dates have changed, meaning everything went to shit.
        notifyDataSetChanged()
      }
    }

  /**
   * Setting null restores the default range.
   */
  var range: RangeInfo?
    get() = _range
    set(value) {
      _range = value ?: createDefaultRange(coordinator)
    }

  private var timeline = listOf<Item>()

  init {
    recalculateItems(_range)
  }

  val blocks get() = this.timeline

  private fun setTimeline(value: List<Item>) {
    val previousTimeline = this.timeline
    this.timeline = value

    val diff = calculateDiff(previousTimeline, value)
    diff.dispatchUpdatesTo(this)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
    ViewHolder(TimelineView(parent.context))

  /**
   * The start time doubles as the stable id, so two items must never share a start; the diff
   * callback below relies on the same key.
   */
  override fun getItemId(position: Int): Long =
    this.timeline[position].start.time

  override fun getItemCount(): Int =
    this.timeline.size

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val timelineView = holder.itemView as TimelineView
    timelineView.format = this._range.format
    timelineView.item = timeline[position]
  }

  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  /**
   * Recalculates the items that will show up in this timeline.
   */
  private fun recalculateItems(range: RangeInfo) {
    val intervalDuration = when (range.format) {
      TimelineAdapter.Format.Block -> coordinator.configuration.blockDurationMs
      TimelineAdapter.Format.Day -> TimeUnit.DAYS.toMillis(1)
    }
    val firstItemStartTime = range.startDate.snapToIntervalMultipleFromStartOfDay(intervalDuration).time
    /**
     * Rounds up so a partial interval still gets an item, e.g. 90 minutes with 60-minute blocks
     * gives 2 items; zero duration gives none, so the while loop below never runs.
     */
    val intervalCount = ceil(range.durationMs.toDouble() / intervalDuration.toDouble()).toInt()

    val items = mutableListOf<Item>()

    for (index in 0 until intervalCount) {
      val item = Item(Date(firstItemStartTime + index * intervalDuration), intervalDuration)
      items.add(item)
    }

    if (items.isNotEmpty()) {
      // Based on the calculation alone, we may not have enough intervals to cover the entire range.
      // Some more may be needed to ensure snapping never "loses" any schedule item
      // that overlaps some time, even just briefly.
      while (items.last().end.time < range.endDate.time) {
        // There's not enough items to cover the range. Keep adding more.
        val newItem = Item(Date(items.last().start.time + intervalDuration), intervalDuration)
        items.add(newItem)
      }
    }

    this.setTimeline(items)
  }

  companion object {
    private fun createDefaultRange(coordinator: ScheduleCoordinator): RangeInfo =
      RangeInfo(coordinator.configuration.blockAlignedNow(), TimeUnit.DAYS.toMillis(1), Format.Block)

    private fun calculateDiff(previous: List<Item>, next: List<Item>) =
      DiffUtil.calculateDiff(object : DiffUtil.Callback() {
        override fun getOldListSize() = previous.size

        override fun getNewListSize() = next.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
          // We use (start date time in milliseconds) as our unique id.
          val previousItem = previous[oldItemPosition]
          val newItem = next[newItemPosition]
          return previousItem.start.time == newItem.start.time
        }

        // Items differ only by start and duration, so both are compared; duration also reflects
        // the format.
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
          val previousItem = previous[oldItemPosition]
          val newItem = next[newItemPosition]
          return previousItem.start.time == newItem.start.time && previousItem.durationMs == newItem.durationMs
        }
      }, true)
  }

  enum class Format {
    Block,
    Day,
  }

  data class Item(val start: Date, val durationMs: Long) {
    val end = Date(start.time + durationMs)
  }

  data class RangeInfo(val startDate: Date, val durationMs: Long, val format: Format) {
    /**
     * Computed once on first use; safe to cache because the data class properties are immutable.
     */
    val endDate by lazy { Date(startDate.time + durationMs) }
  }
}
