/*
 * Shows channel rows as a vertical list for the player and reports the path of a clicked row to a
 * listener. The nested Adapter owns the rows: assigning items diffs them by channel path, and each
 * bound row is tracked so a shared tuner alpha can reach it. While the view is attached, a
 * repeating animator keeps feeding that alpha to the adapter. Scrolling and newly attached
 * children recompute a fade for rows that pass above the top padding. Focus wraps from one end of
 * the list to the other, and left or right moves are refused.
 */
package com.raltania.tablo.leanback.ui.player.view.channelchanger

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.raltania.common.utils.MathUtil
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.ui.children
import com.raltania.tablo.ui.postDelayed
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.AiringData
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class ChannelChanger : VerticalRecyclerView {

    companion object {
        // All creators must inflate the layout below on the view
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_player_player_channel_changer
    }

    /**
     * Each constructor turns off clipping, so rows sliding into the top padding still draw while
     * they fade. Each also installs Adapter, which the channelAdapter cast relies on.
     */
    constructor(context: Context) : super(context) {
        inflate(context, LAYOUT_RESOURCE_ID, this)
        clipToPadding = false
        clipChildren = false
        adapter = Adapter()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, LAYOUT_RESOURCE_ID, this)
        clipToPadding = false
        clipChildren = false
        adapter = Adapter()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, LAYOUT_RESOURCE_ID, this)
        clipToPadding = false
        clipChildren = false
        adapter = Adapter()
    }

    /**
     * Unlike items and onChannelClickedListener, which fall back to an empty list or null, this
     * cast throws if another adapter has been set.
     */
    val channelAdapter: Adapter
        get() = adapter as Adapter

    data class ChannelRowInfo(
            val channel: ChannelData,
            val tuned: Boolean,
            val currentAiring: AiringData? = null,
            val nextAiring: AiringData? = null
    )

    /**
     * Setting the list goes through the Adapter setter, so only the rows that changed are updated.
     */
    var items: List<ChannelRowInfo>
        get() = (adapter as? Adapter)?.items ?: listOf()
        set(value) {
            (adapter as? Adapter)?.items = value
        }

    var onChannelClickedListener: ((ObjectPath) -> Unit)?
        get() = (adapter as? Adapter)?.onChannelClickedListener
        set(value) {
            (adapter as? Adapter)?.onChannelClickedListener = value
        }

    fun scrollToChannel(path: ObjectPath) {
        // Hacky scroll to
        val idx = items.indexOfFirst { it.channel.path == path }
        // When no row has the path, indexOfFirst gives -1 and nothing scrolls. A match is scrolled
        // to from a postDelayed call with zero delay, not inline.
        if (idx > -1) {
            postDelayed(0) {
                smoothScrollToPosition(idx)
            }
        }
    }

    /**
     * The value top is how far a child's top edge sits above paddingTop. For example, with
     * paddingTop 100, view.top 80 and height 90, top is 20 and distort is 20/30 ≈ 0.67. The row
     * then fades to about 0.33. A row a third of its height or more above the padding reaches
     * distort 1.
     */
    private val updateAlphaRunnable = {
        children.forEachIndexed { index, view ->
            // Distort view up top to look more 3D
            val top = max(0, paddingTop - view.top)
            if (top <= 0) {
                view.alpha = 1f
            } else {
                val distort = min(1f, top / (view.measuredHeight * 0.33333334f))
                view.alpha = MathUtil.lerp(1f, 0f, distort)
            }
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        updateAlphaRunnable()
    }

    /**
     * Rows attached during a scroll get their fade right away, instead of keeping a stale alpha
     * until the next scroll event.
     */
    override fun onChildAttachedToWindow(child: View) {
        super.onChildAttachedToWindow(child)
        updateAlphaRunnable()
    }

    private var tunerAnimator: ValueAnimator? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The animator is skipped in edit mode.
        if (isInEditMode) return
        // The value runs 0→1→0 with a one-second leg in each direction. Every frame pushes it
        // through the adapter to all tracked rows.
        tunerAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            duration = TimeUnit.SECONDS.toMillis(1)
            addUpdateListener {
                channelAdapter.tunerAnimatedAlpha = it.animatedValue as Float
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The animator repeats forever, so it must be cancelled here. Attaching again builds a new
        // one.
        tunerAnimator?.cancel()
        tunerAnimator = null
    }

    class Adapter : RecyclerView.Adapter<ViewHolder>() {

        var onChannelClickedListener: ((ObjectPath) -> Unit)? = null

        /**
         * Holds the rows bound right now: bind adds a row once, and recycle removes it. Tuner
         * alpha is pushed only to these.
         */
        private val views = mutableListOf<View>()

        var tunerAnimatedAlpha: Float = 0f
            set(value) {
                field = value
                updateTunerAlpha()
            }

        private fun updateTunerAlpha() {
            views.forEach {
                (it as ChannelRowView).tunerAnimatedAlpha = tunerAnimatedAlpha
            }
        }

        var items: List<ChannelRowInfo> = listOf()
            set(value) {
                // The diff needs the old list, so it is computed before field is replaced.
                // Dispatch comes after, so any rebinds it triggers read the new items.
                val diff = calculateDiff(field, value)
                field = value
                diff.dispatchUpdatesTo(this)
            }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.leanback_view_player_channel_changer_row_view, parent, false) as ChannelRowView)
        }

        /**
         * The click handler captures the data from this bind, so a rebind replaces it.
         * updateTunerAlpha gives a fresh row the current pulse value right away instead of waiting
         * for the next frame.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val view = holder.itemView as ChannelRowView
            val data = items[position]
            if (!views.contains(view)) {
                views.add(view)
            }
            view.viewData = data
            view.setOnClickListener {
                onChannelClickedListener?.invoke(data.channel.path)
            }
            updateTunerAlpha()
        }

        /**
         * Clearing the data and click handler keeps a recycled row from reporting its old channel.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
            val view = holder.itemView as ChannelRowView
            views.remove(view)
            view.viewData = null
            view.setOnClickListener(null)
        }

        private fun calculateDiff(currentList: List<ChannelRowInfo>, newList: List<ChannelRowInfo>): DiffUtil.DiffResult {
            return DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = currentList.size

                override fun getNewListSize(): Int = newList.size

                // Rows match by channel path. Content compares all four ChannelRowInfo fields
                // through data-class equality, and true asks DiffUtil to detect moves.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val curr = currentList[oldItemPosition]
                    val next = newList[newItemPosition]
                    return curr.channel.path == next.channel.path
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val curr = currentList[oldItemPosition]
                    val next = newList[newItemPosition]
                    return curr == next
                }
            }, true)
        }
    }

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun focusSearch(focused: View?, direction: Int): View? {
        val returnValue = super.focusSearch(focused, direction)
        val adapter = adapter
        if (adapter != null) {
            // Support cycle
            if (direction == View.FOCUS_DOWN && focused == returnValue) {
                smoothScrollToPosition(0)
                return null
            } else if (direction == View.FOCUS_UP && focused == returnValue) {
                smoothScrollToPosition(adapter.itemCount - 1)
                return null
            }
        }
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            // prevent focus moving
            return null
        }
        return returnValue
    }
}
