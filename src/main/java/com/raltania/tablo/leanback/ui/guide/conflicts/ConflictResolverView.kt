/*
 * Shows one conflicted airing above a list of the airings that overlap it, and binds both to a
 * shared time range taken from the conflicted airing. The overlapping rows come from an adapter
 * that diffs each new list against the previous one. Focus movement between the top view and the
 * list is handed to a ChildFocusHelper. A global focus listener, registered only while the view is
 * attached, makes the top view show the overlap ranges of whichever airing view currently holds
 * focus.
 */
package com.raltania.tablo.leanback.ui.guide.conflicts

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView
import com.raltania.tablo.model.dates.DateRange
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.util.ViewUtil
import com.raltania.tablo.viewmodel.leanback.guide.conflicts.ConflictResolverVM

class ConflictResolverView : FrameLayout {
    init {
        // Inflating the layout first puts the child views in place before the lookups below and
        // the click setup in the later init block use them.
        inflate(context, R.layout.leanback_fragment_conflict_resolver, this)
    }

    private val conflictedAiringView by findView<ConflictResolverAiringView>(R.id.conflictedAiring)

    private val listSeparatorLabel by findView<TextView>(R.id.conflictsWith)

    internal val overlappingAiringList by findView<VerticalRecyclerView>(
            R.id.overlappingAiringList
    ) {
        it.setAllowVerticalExitNavigation(true)

        it.adapter = itemAdapter
    }

    /**
     * Assigning a new adapter also installs it on the list, so the two never disagree.
     */
    var itemAdapter: AiringAdapter = AiringAdapter()
        set(value) {
            field = value
            overlappingAiringList.adapter = value
        }

    // Forwards to the click listener of the adapter created above.
    var onItemClickedListener: ((Context, ConflictResolverVM.AiringViewData) -> Unit)? by alias(itemAdapter::onItemClickedListener)

    var onConflictedItemClickedListener: ((Context, ConflictResolverVM.AiringViewData) -> Unit)? = null

    /**
     * Lazy creation avoids building the helper until first use, after the child views exist; the
     * delegate lists the top airing view before the list, in the same top-to-bottom order as the
     * vertical orientation.
     */
    private val focusHelper by lazy {
        ChildFocusHelper(this, ChildFocusHelper.Delegate { listOf(conflictedAiringView, overlappingAiringList) }).also {
            it.orientation = ChildFocusHelper.Orientation.VERTICAL
        }
    }

    init {
        conflictedAiringView.setOnClickListener {
            // Clicks are ignored until airing data has been bound to the top view.
            conflictedAiringView.airingViewData?.let { airingViewData ->
                onConflictedItemClickedListener?.invoke(context, airingViewData)
            }
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    fun bindConflictData(conflictData: ConflictResolverVM.ConflictData) {

        val seriesTitle: String? = conflictData.conflictedAiring.showTitle.getLocalizedString(context);

        listSeparatorLabel.text = "$seriesTitle conflicts with:"

        // Both the top view and every row are drawn against this one range, the conflicted
        // airing's start to end, so overlaps line up on a common scale.
        val timelineRange = DateRange(
                conflictData.conflictedAiring.airingStart,
                conflictData.conflictedAiring.airingEnd
        )
        conflictedAiringView.bindAiringViewData(conflictData.conflictedAiring, timelineRange)

        // The range is set before the list, because assigning the list dispatches diff updates
        // that can bind rows, and those binds read the range.
        itemAdapter.timelineRange = timelineRange
        itemAdapter.overlappingAirings = conflictData.overlappingAirings

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        focusHelper.onAttachedToWindow()
        // Registered here and removed on detach so the tree observer does not keep a listener for
        // a detached view.
        viewTreeObserver.addOnGlobalFocusChangeListener(onGlobalFocusChangeListener)
    }

    override fun onDetachedFromWindow() {
        focusHelper.onDetachedFromWindow()
        viewTreeObserver.removeOnGlobalFocusChangeListener(onGlobalFocusChangeListener)

        super.onDetachedFromWindow()
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // All directional focus moves out of this view's children are decided by the helper, not
        // by the default FrameLayout search.
        return focusHelper.focusSearch(focused, direction)
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if (focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    private val onGlobalFocusChangeListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
        newFocus?.let { ViewUtil.findFirstParentWithType(it, ConflictResolverAiringView::class.java) }?.airingViewData?.let {
            conflictedAiringView.showOverlapsFor(it.conflictOverlapRanges)
        }
    }

    open class AiringViewHolder(view: View) : RecyclerView.ViewHolder(view)

    open class AiringAdapter : RecyclerView.Adapter<AiringViewHolder>() {
        var onItemClickedListener: ((Context, ConflictResolverVM.AiringViewData) -> Unit)? = null

        var timelineRange: DateRange? = null

        var overlappingAirings = emptyList<ConflictResolverVM.AiringViewData>()
            set(value) {
                // The old list is kept so the diff can compare it with the new one before
                // observers are notified.
                val previousValue = field
                field = value

                calculateDiff(
                        previousItems = previousValue,
                        nextItems = value
                ).dispatchUpdatesTo(this)
            }

        override fun getItemCount(): Int = overlappingAirings.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AiringViewHolder {
            return AiringViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                            R.layout.leanback_view_conflict_resolver_airing_inflatable,
                            parent,
                            false
                    ) as ConflictResolverAiringView
            )
        }

        override fun onBindViewHolder(holder: AiringViewHolder, position: Int) {
            val airingView = holder.itemView as ConflictResolverAiringView
            val airingData = overlappingAirings[position]

            // Copied to a local so the null check and the call see the same value; without a range
            // the row is bound through the one-argument overload.
            val range = timelineRange
            if (range != null) {
                airingView.bindAiringViewData(airingData, range)
            } else {
                airingView.bindAiringViewData(airingData)
            }
            // The listener captures this position's data at bind time and is replaced on every
            // rebind.
            airingView.setOnClickListener {
                onItemClickedListener?.invoke(airingView.context, airingData)
            }
        }

        /**
         * Open so subclasses can change how lists are compared; move detection is turned on by the
         * final argument.
         */
        open fun calculateDiff(
                previousItems: List<ConflictResolverVM.AiringViewData>,
                nextItems: List<ConflictResolverVM.AiringViewData>
        ) = DiffUtil.calculateDiff(
                object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int = previousItems.size

                    override fun getNewListSize(): Int = nextItems.size

                    override fun areItemsTheSame(
                            oldItemPosition: Int,
                            newItemPosition: Int
                    ): Boolean {
                        val oldItem = previousItems[oldItemPosition]
                        val newItem = nextItems[newItemPosition]

                        // Identity is the airing path: going from old [A, B] to new [B, C] keeps B
                        // as a match and reports A removed and C inserted.
                        return oldItem.airingPath == newItem.airingPath
                    }

                    override fun areContentsTheSame(
                            oldItemPosition: Int,
                            newItemPosition: Int
                    ): Boolean {
                        // Contents are compared with equals, so a row with the same path but
                        // changed data is rebound.
                        return previousItems[oldItemPosition] == nextItems[newItemPosition]
                    }
                },
                true
        )
    }
}
