/*
 * Supplies one channel's row of program spans to a RecyclerView, each span drawn by a SpanView.
 * The data changes only when channelLineup is assigned. The setter diffs the old timeline against
 * the new one and sends fine-grained notifications to the RecyclerView. Item count and binding
 * both read the current timeline, so an unset lineup gives an empty row.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleCoordinator
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleGridView.ChannelLineup
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleGridView.Span
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.span.SpanView
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData
import timber.log.Timber

/**
 * Compile-time switch for the verbose Timber calls below; with false they never run.
 */
private val DEBUG_LOGGING_ENABLED: Boolean = false

class ChannelLineupAdapter(
    val channel: ChannelData,
    val coordinator: ScheduleCoordinator
) : RecyclerView.Adapter<ChannelLineupAdapter.ViewHolder>() {

    /**
     * Null means an empty row. The old value is captured so the diff can compare both lists. The
     * field is written before dispatch because the RecyclerView may query getItemCount and bind
     * while handling the notifications.
     */
    var channelLineup: ChannelLineup? = null
        set(value) {
            val previousLineup: ChannelLineup? = field
            field = value
            if (DEBUG_LOGGING_ENABLED) Timber.d("channelLineup.write: channel = ${channel.number}")
            calculateDiff(previousLineup, value).dispatchUpdatesTo(this)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (DEBUG_LOGGING_ENABLED) {
            Timber.d("onCreateViewHolder() parent = $parent")
        }
        return ViewHolder(SpanView(parent.context))
    }

    override fun getItemCount(): Int =
        channelLineup?.timeline?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemView: SpanView = holder.itemView as SpanView

        // Positions only exist while a timeline is set, so a null here throws instead of binding
        // nothing.
        val span: Span =
            channelLineup?.timeline?.get(position) ?: kotlin.error("Span is null for position $position")
        if (DEBUG_LOGGING_ENABLED) {
            Timber.d("onBindViewHolder() span = $span")
        }

        itemView.bind(span)

        // Existing RecyclerView params are reused; otherwise a placeholder is made. Both
        // dimensions are overwritten: width wraps the span's content, and height comes from the
        // row-height dimension, truncated to whole pixels.
        val lp = itemView.layoutParams as? RecyclerView.LayoutParams ?: RecyclerView.LayoutParams(0, 0)
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.height = itemView.context.resources.getDimension(R.dimen.schedule_view_row_height).toInt()
        itemView.layoutParams = lp
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private fun calculateDiff(previousLineup: ChannelLineup?, nextLineup: ChannelLineup?): DiffUtil.DiffResult {

            // Spans are the same item when their ids match and unchanged when == holds.
            // detectMoves is true, so reordered ids become moves. Example: old ids [A, B, C] and
            // new ids [B, C, D] yield a removal at 0 and an insertion at 2. The diff runs
            // synchronously on the caller's thread.
            val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {

                override fun getOldListSize(): Int =
                    previousLineup?.timeline?.size ?: 0

                override fun getNewListSize(): Int =
                    nextLineup?.timeline?.size ?: 0

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldSpan =
                        previousLineup?.timeline?.get(oldItemPosition) ?: kotlin.error("Invalid oldItemPosition: $oldItemPosition. Timeline contains ${previousLineup?.timeline?.size ?: 0} spans.")
                    val newSpan =
                        nextLineup?.timeline?.get(newItemPosition) ?: kotlin.error("Invalid newItemPosition: $newItemPosition. Timeline contains ${nextLineup?.timeline?.size ?: 0} spans.")
                    return oldSpan.id == newSpan.id
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldSpan = previousLineup?.timeline?.get(oldItemPosition)
                    val newSpan = nextLineup?.timeline?.get(newItemPosition)
                    return oldSpan == newSpan
                }
            }, true)

            return result
        }
    }
}
