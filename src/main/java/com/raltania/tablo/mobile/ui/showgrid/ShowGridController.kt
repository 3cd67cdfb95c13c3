/*
 * Lays out show tiles in a vertical grid whose column count and tile size come from the screen
 * width and one measured sample tile. After the layout is inflated, configureRecyclerView attaches
 * the subclass's adapter, measures a tile, divides the width into columns and passes the tile size
 * and margin to the adapter, which applies them to each view it binds. Setting items hands the
 * list to the adapter, which diffs it against the old list, and may lower the column count for
 * short lists. Subclasses create and bind the show and placeholder views, and an insets listener
 * pads the grid and its fast scroller.
 */
package com.raltania.tablo.mobile.ui.showgrid

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.ui.common.MobileController
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.ui.setTextSizePx
import com.raltania.tablo.viewmodel.showgrid.ShowElementViewData
import kotlin.math.max
import me.zhanghai.android.fastscroll.FastScroller
import me.zhanghai.android.fastscroll.FastScrollerBuilder
import me.zhanghai.android.fastscroll.PopupStyles

abstract class ShowGridController(
    args: Bundle? = null
) :
    MobileController(args) {

    /**
     * Placeholder is one shared object, so every placeholder equals every other; Show is a data
     * class, so two Show items are equal when their view data is equal.
     */
    sealed class GridItemData {
        object Placeholder : GridItemData()

        data class Show(val viewData: ShowElementViewData) : GridItemData()
    }

    /**
     * The two holder types differ only by class, which lets onBindViewHolder check that a holder
     * was created for the kind of item bound to it.
     */
    sealed class GridItemViewHolder(val view: ShowGridItemView) :
        RecyclerView.ViewHolder(view) {

        class Show(itemView: ShowGridItemView) : GridItemViewHolder(itemView)
        class Placeholder(itemView: ShowGridItemView) : GridItemViewHolder(itemView)
    }

    abstract class ShowAdapter :
        RecyclerView.Adapter<ShowGridController.GridItemViewHolder>() {

        companion object {
            const val VIEW_TYPE_SHOW = 0
            const val VIEW_TYPE_PLACEHOLDER = 1
        }

        /**
         * The -1 values mean no size is set; tiles are resized only once both are positive, which
         * happens only when configureRecyclerView finds leftover width.
         */
        var itemWidth: Int = -1
        var itemHeight: Int = -1
        var itemMargin: Int = 0

        var itemClickListener: ((GridItemData) -> Unit)? = null

        var items: List<GridItemData> = emptyList()
            set(value) {
                val prev = field

                // The field is updated before dispatching, so getItemCount and onBindViewHolder,
                // called during the dispatch, already read the new list.
                field = value

                // For example, going from 100 placeholders to 3 shows matches nothing, so the
                // result is 100 removals and 3 insertions.
                calculateDiff(prev, value).dispatchUpdatesTo(this)
            }

        protected open fun calculateDiff(
            prev: List<GridItemData>,
            next: List<GridItemData>
        ): DiffUtil.DiffResult {
            return DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun areItemsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    val prevItem = prev[oldItemPosition]
                    val nextItem = next[newItemPosition]

                    // Only Show items with the same path count as the same item, so a placeholder
                    // never matches anything, not even another placeholder.
                    return prevItem is GridItemData.Show &&
                            nextItem is GridItemData.Show &&
                            prevItem.viewData.path == nextItem.viewData.path
                }

                override fun areContentsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    // Called only for pairs matched above, so this is a value comparison of two
                    // Show items.
                    return prev[oldItemPosition] == next[newItemPosition]
                }

                override fun getOldListSize(): Int {
                    return prev.size
                }

                override fun getNewListSize(): Int {
                    return next.size
                }
            }, true)
        }

        override fun getItemViewType(
            position: Int
        ):
            Int {
            return when (items[position]) {
                is GridItemData.Show -> ShowGridController.ShowAdapter.Companion.VIEW_TYPE_SHOW
                is GridItemData.Placeholder -> ShowGridController.ShowAdapter.Companion.VIEW_TYPE_PLACEHOLDER
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ):
            ShowGridController.GridItemViewHolder {
            // getItemViewType only returns the two known types, so the error branch throws only if
            // a caller passes some other value.
            return when (viewType) {
                ShowGridController.ShowAdapter.Companion.VIEW_TYPE_SHOW -> onCreateShowViewHolder(
                    parent
                )
                ShowGridController.ShowAdapter.Companion.VIEW_TYPE_PLACEHOLDER -> onCreatePlaceholderViewHolder(
                    parent
                )
                else -> error("Unknown viewType = $viewType")
            }
        }

        override fun onBindViewHolder(
            holder: ShowGridController.GridItemViewHolder,
            position: Int
        ) {
            val itemData = items[position]

            // The listener captures the item bound now; a later rebind replaces it, and
            // onViewRecycled clears it.
            holder.view.setOnClickListener { itemClickListener?.invoke(itemData) }

            when {
                holder is GridItemViewHolder.Show && itemData is GridItemData.Show ->
                    onBindShowView(holder.view, itemData)

                holder is GridItemViewHolder.Placeholder && itemData is GridItemData.Placeholder ->
                    onBindPlaceholderView(holder.view, itemData)

                else -> error("ViewHolder and item types to not match: holder=$holder, item=$itemData")
            }

            val view = holder.view

            // RecyclerView.LayoutParams is a MarginLayoutParams, so creating it here lets the
            // margin cast below succeed.
            if (view.layoutParams == null) {
                view.layoutParams =
                    RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.WRAP_CONTENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT
                    )
            }

            if (itemWidth > 0 && itemHeight > 0) {
                view.applySize(itemWidth, itemHeight)
            }

            // Each side gets the full margin, so neighbouring tiles are 2 × itemMargin apart,
            // matching the doubled margin used to count columns.
            val lp = view.layoutParams as? ViewGroup.MarginLayoutParams

            if (lp != null) {
                lp.marginStart = itemMargin
                lp.topMargin = itemMargin
                lp.marginEnd = itemMargin
                lp.bottomMargin = itemMargin
            }
        }

        override fun onViewRecycled(holder: ShowGridController.GridItemViewHolder) {
            super.onViewRecycled(holder)

            holder.view.setOnClickListener(null)
        }

        internal abstract fun onCreateShowViewHolder(
            parent: ViewGroup
        ): ShowGridController.GridItemViewHolder.Show

        internal abstract fun onBindShowView(
            itemView: View,
            itemData: ShowGridController.GridItemData.Show
        )

        internal abstract fun onCreatePlaceholderViewHolder(
            parent: ViewGroup
        ): ShowGridController.GridItemViewHolder.Placeholder

        internal abstract fun onBindPlaceholderView(
            itemView: View,
            itemData: ShowGridController.GridItemData.Placeholder
        )

        /**
         * The view is inflated without attaching it to parent; the cast throws if the layout root
         * is not a ShowGridItemView.
         */
        internal fun createShowGridItemView(parent: ViewGroup): ShowGridItemView {
            return LayoutInflater.from(parent.context).inflate(
                R.layout.mobile_view_show_grid_item_inflatable,
                parent,
                false
            ) as ShowGridItemView
        }

    }

    protected val showRecycler: RecyclerView by findView(R.id.show_recycler)

    /**
     * Lazy, so the subclass's onCreateShowAdapter runs on first use rather than while this base
     * class is being constructed.
     */
    protected val showAdapter: ShowGridController.ShowAdapter by lazy { onCreateShowAdapter() }

    /**
     * Stays 1 until configureRecyclerView computes the real value; the items callback restores it
     * whenever the list is long enough.
     */
    private var preferredSpanCount = 1

    // Use fewer columns than preferred while there are fewer items than columns
    var items by alias(showAdapter::items) { _, next ->
        showRecycler.layoutManager.let {
            // With 4 preferred columns, 2 items give 2 columns, 0 items give max(1, 0) = 1, and 10
            // items give 4.
            if (it is GridLayoutManager) {
                if (next.size < preferredSpanCount) {
                    it.spanCount = max(1, next.size)
                } else {
                    it.spanCount = preferredSpanCount
                }
            }
        }
    }

    var itemClickListener by alias(showAdapter::itemClickListener)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.mobile_controller_show_grid, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        configureRecyclerView(view.context)
    }

    private fun configureRecyclerView(context: Context) {
        val layoutManager = GridLayoutManager(context, 1)

        showRecycler.adapter = showAdapter
        showRecycler.layoutManager = layoutManager

        // calculateItemSize adds a view to this controller's root view, so it must run after the
        // view exists, as it does from onViewCreated.
        val itemSize = calculateItemSize(context)
        val itemWidth = itemSize.width()
        val itemRatio = itemWidth.toFloat() / itemSize.height().toFloat()
        val itemMargin =
            context.resources.getDimension(R.dimen.show_grid_item_margin).toInt()
        val margin = itemMargin * 2
        val itemWidthWithMargin = margin + itemWidth

        // For example, a 1080 px screen, 300 px tiles and an 8 px margin give 316 px per column
        // and 1080 / 316 = 3 columns, leaving 132 px.
        val spanCount = calculateSpanCount(context, itemWidthWithMargin)

        preferredSpanCount = spanCount

        layoutManager.spanCount = spanCount

        val remainingSpace =
            max(
                0,
                context.resources.displayMetrics.widthPixels - (spanCount * itemWidthWithMargin)
            )

        // Spread leftover screen width across the columns, keeping the item aspect ratio
        if (remainingSpace > 0) {
            // Continuing the example, 132 / 3 = 44 px is added, giving 344 px tiles; at a 300:450
            // ratio the height becomes (344 / 0.667).toInt(), about 516 px. The integer division
            // drops any remainder.
            val additionalPadding = remainingSpace / spanCount

            showAdapter.itemWidth = itemWidth + additionalPadding
            showAdapter.itemHeight = (showAdapter.itemWidth / itemRatio).toInt()
        }

        showAdapter.itemMargin = itemMargin

        // The listener records the list's current padding as its base. The fast scroller popup
        // shows the uppercased letter section of the Show at the scrolled position, and empty text
        // for placeholders or a missing section.
        showRecycler.setOnApplyWindowInsetsListener(
            ScrollingViewOnApplyWindowInsetsListener(
                showRecycler,
                fastScroller = FastScrollerBuilder(showRecycler)
                    .useMd2Style()
                    .setPopupStyle {
                        // The stock style is applied first, so the font and text size set after it
                        // replace its values.
                        PopupStyles.MD2.accept(it)

                        it.typeface = ResourcesCompat.getFont(
                            it.context,
                            R.font.common_body_font
                        )

                        it.setTextSizePx(R.dimen.common_font_size_body)
                    }
                    .setPopupTextProvider { _, it ->
                        when (val itemData = items[it]) {
                            is GridItemData.Show -> itemData.viewData.letterSection.transform { it?.value?.uppercase() ?: "" }
                                .or("")

                            else -> ""
                        }
                    }
                    .build()
            )
        )
    }

    // Measures a temporary item view to find its natural size
    protected open fun calculateItemSize(context: Context): Rect {
        // Throws if the root view is not a ViewGroup.
        val parent = view as ViewGroup

        val itemView = showAdapter.createShowGridItemView(parent)

        // The sample is added to the root only while it is measured and is removed right after, so
        // it never stays on screen.
        parent.addView(itemView)

        val width = context.resources.displayMetrics.widthPixels
        val height = context.resources.displayMetrics.heightPixels

        // AT_MOST bounds the tile by the screen while letting it take its own natural size.
        itemView.measure(
            View.MeasureSpec.makeMeasureSpec(
                width,
                View.MeasureSpec.AT_MOST
            ),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
        )

        val itemWidth = itemView.measuredWidth
        val itemHeight = itemView.measuredHeight

        parent.removeView(itemView)

        return Rect(0, 0, itemWidth, itemHeight)
    }

    protected open fun calculateSpanCount(
        context: Context,
        itemSize: Int
    ):
        Int {
        val width = context.resources.displayMetrics.widthPixels

        // Integer division rounds down, so a partial column is never counted.
        return width / itemSize
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)

        // The adapter is held lazily by the controller and survives the view, so it is detached
        // here and attached again in the next configureRecyclerView.
        showRecycler.adapter = null
    }

    protected abstract fun onCreateShowAdapter(): ShowGridController.ShowAdapter

    protected open fun configureLoadingState() {
        // Placeholders are never the same item in the diff, so replacing them with real data
        // removes them all and inserts the new items.
        items = (0 until 100).map { GridItemData.Placeholder }
    }

    class ScrollingViewOnApplyWindowInsetsListener(
        view: View? = null,
        private val fastScroller: FastScroller? = null
    ) : View.OnApplyWindowInsetsListener {

        /**
         * The stored base padding is added to on each call, so repeated inset passes do not keep
         * growing the padding.
         */
        private val padding = Rect()

        init {
            if (view != null) {
                padding.set(
                    view.paddingLeft,
                    view.paddingTop,
                    view.paddingRight,
                    view.paddingBottom
                )
            }
        }

        override fun onApplyWindowInsets(
            view: View,
            insets: WindowInsets
        ):
            WindowInsets {
            // Only the left, right and bottom insets are added; top padding stays at its base
            // value.
            view.setPadding(
                padding.left + insets.systemWindowInsetLeft,
                padding.top,
                padding.right + insets.systemWindowInsetRight,
                padding.bottom + insets.systemWindowInsetBottom
            )

            // The fast scroller gets only the inset values, with no base padding and no top inset.
            fastScroller?.setPadding(
                insets.systemWindowInsetLeft,
                0,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom
            )

            // The insets are returned as they came in, not consumed.
            return insets
        }
    }
}
