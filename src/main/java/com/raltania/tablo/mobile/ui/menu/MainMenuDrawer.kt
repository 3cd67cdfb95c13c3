/*
 * A drawer view that shows a vertical list of menu headers, selectable options and actions, and
 * tracks which option is checked. Its public properties are delegated with alias to properties of
 * the inner adapter. The adapter diffs each new item list against the old one and dispatches
 * fine-grained updates. The checked state reaches item views in two ways: a listener set only
 * while the adapter is attached updates visible views, and each bind sets it again. Of the
 * adapter's state, only the checked option is saved and restored.
 */
package com.raltania.tablo.mobile.ui.menu

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltania.tablo.mobile.R
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.ui.children
import com.raltania.tablo.ui.findView

class MainMenuDrawer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    private val menuItemRecycler: RecyclerView by findView(R.id.menu_item_recycler)
    /**
     * Created on first access, which happens when the alias delegates below take bound references
     * to its properties, before init hands it to the recycler.
     */
    private val menuItemAdapter by lazy { MenuItemAdapter() }

    var menuItems by alias(menuItemAdapter::items)

    /**
     * Assigning this runs the adapter's setter, so visible option views update at once.
     */
    var checkedItem by alias(menuItemAdapter::checkedMenuOption)

    var onItemClickedListener by alias(menuItemAdapter::onItemClickedListener)

    var onActionClickedListener by alias(menuItemAdapter::onActionClickedListener)

    init {
        // Passing this as root attaches the layout's children, which must happen before
        // menuItemRecycler is read below.
        FrameLayout.inflate(context, LAYOUT_RESOURCE_ID, this)
        menuItemRecycler.apply {
            adapter = menuItemAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()

        return SavedState(superState).apply {
            checkedMenuItem = checkedItem
        }
    }

    /**
     * Any state that is not a SavedState, null included, goes to super unchanged.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        super.onRestoreInstanceState(state.superState)
        // If the adapter is not yet attached, its listener is null, and the restored option is
        // applied when views are bound.
        checkedItem = state.checkedMenuItem
    }

    class SavedState : BaseSavedState {
        var checkedMenuItem: MenuItem.Option? = null

        constructor(superState: Parcelable?) : super(superState)

        constructor(source: Parcel) : super(source) {
            // Reads in the same order as writeToParcel writes: the super state first, then the
            // option.
            checkedMenuItem = source.readParcelable(MenuItem::class.java.classLoader)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeParcelable(checkedMenuItem, 0)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    internal class MenuItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    internal class MenuItemAdapter : RecyclerView.Adapter<MenuItemViewHolder>() {

        /**
         * Set only between attach and detach, so the checkedMenuOption setter does nothing to
         * views while detached.
         */
        private var onCheckedItemChangedListener: ((check: MenuItem?) -> Unit)? = null

        /**
         * The diff is computed synchronously on the calling thread before updates are dispatched,
         * so large lists cost time on each assignment.
         */
        var items: List<MenuItem> = emptyList()
            set(value) {
                val old = field
                field = value
                calculateDiff(old, value).dispatchUpdatesTo(this)
            }

        /**
         * The old value is not compared, so assigning the same option still notifies the listener.
         */
        var checkedMenuOption: MenuItem.Option? = null
            set(value) {
                field = value
                onCheckedItemChangedListener?.invoke(value)
            }

        var onItemClickedListener: ((MenuItem.Option) -> Unit)? = null
        var onActionClickedListener: ((MenuItem.Action) -> Unit)? = null

        /**
         * -1 stands for no checked option in the comparisons in the listener and in
         * onBindMenuOption.
         */
        private val checkedItemId get() = checkedMenuOption?.itemId ?: -1

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)

            // The lambda ignores its argument and reads checkedItemId, which gives the same value
            // because the setter stores the field before invoking the listener.
            onCheckedItemChangedListener = { item ->
                recyclerView.children
                    .filterIsInstance<MenuItemView>()
                    .forEach {
                        // Compare the checked item ID to the ID of the item
                        // each visible view is bound to, so already bound
                        // views reflect the new checked state. Unbound
                        // views are left as they are.
                        it.item?.let { option ->
                            it.setChecked(option.itemId == checkedItemId)
                        }
                    }
            }
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)

            // Dropping the lambda releases the captured RecyclerView.
            onCheckedItemChangedListener = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // The viewType values come from getItemViewType and must match the constants in the
            // companion.
            val layoutResourceId = when(viewType) {
                ITEM_TYPE_MENU_HEADER -> R.layout.mobile_view_main_menu_header_inflatable
                ITEM_TYPE_MENU_OPTION -> R.layout.mobile_view_main_menu_item_inflatable
                ITEM_TYPE_MENU_ACTION -> R.layout.mobile_view_main_menu_action_inflatable
                else -> throw IllegalArgumentException("Unknown viewType: $viewType")
            }

            val view = inflater.inflate(layoutResourceId, parent, false)
            return MenuItemViewHolder(view)
        }

        override fun getItemViewType(position: Int): Int {
            // No else branch is needed here, because the three subtypes cover every MenuItem.
            return when(items[position]) {
                is MenuItem.Header -> ITEM_TYPE_MENU_HEADER
                is MenuItem.Option -> ITEM_TYPE_MENU_OPTION
                is MenuItem.Action -> ITEM_TYPE_MENU_ACTION
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
            val item = items[position]
            // Each cast relies on the root view of the matching layout being that view type.
            // Otherwise it throws ClassCastException.
            when (item) {
                is MenuItem.Header -> onBindMenuHeader(holder.itemView as MenuHeaderView, item)
                is MenuItem.Option -> onBindMenuOption(holder.itemView as MenuItemView, item)
                is MenuItem.Action -> onBindMenuAction(holder.itemView as MenuActionView, item)
            }
        }

        private fun onBindMenuHeader(view: MenuHeaderView, header: MenuItem.Header) {
            view.bind(header)
        }

        private fun onBindMenuOption(view: MenuItemView, item: MenuItem.Option) {
            view.bindItem(item)

            // Replaced on every bind, so a recycled view never calls back with the option it
            // showed before.
            view.setOnClickListener { onItemClickedListener?.invoke(item) }

            // Recycled views keep the checked state from their last item, so it is set again here.
            view.setChecked(item.itemId == checkedItemId)
        }

        private fun onBindMenuAction(view: MenuActionView, item: MenuItem.Action) {
            view.bindItem(item)
            view.setOnClickListener { onActionClickedListener?.invoke(item) }
        }

        override fun onViewRecycled(holder: MenuItemViewHolder) {
            super.onViewRecycled(holder)

            // Only option views are cleared. Action views keep their listener until the next bind
            // replaces it.
            if (holder.itemView is MenuItemView) {
                (holder.itemView as MenuItemView).unbindItem()
                holder.itemView.setOnClickListener(null)
            }
        }

        /**
         * Any two headers count as the same item, so an update goes to onBindViewHolder rather
         * than a remove and insert. Example: old [Header A, Option 1] and new [Header B, Option 1,
         * Option 2] give a change at 0, nothing at 1, and an insert at 2.
         */
        private fun calculateDiff(prev: List<MenuItem>, next: List<MenuItem>): DiffUtil.DiffResult {
            return DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = prev.size
                override fun getNewListSize(): Int = next.size

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldItem = prev[oldItemPosition]
                    val newItem = next[newItemPosition]
                    return when {
                        oldItem is MenuItem.Header && newItem is MenuItem.Header -> true
                        oldItem is MenuItem.Option && newItem is MenuItem.Option -> oldItem.itemId == newItem.itemId
                        oldItem is MenuItem.Action && newItem is MenuItem.Action -> oldItem.actionId == newItem.actionId
                        else -> false
                    }
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldItem = prev[oldItemPosition]
                    val newItem = next[newItemPosition]
                    // This uses the items' equals. Options with the same itemId but different
                    // fields are rebound.
                    return oldItem == newItem
                }
            }, true)
        }
    }

    companion object {
        private val LAYOUT_RESOURCE_ID = R.layout.mobile_view_main_menu_drawer

        /**
         * These IDs must stay distinct. getItemViewType returns them and onCreateViewHolder maps
         * them to layouts.
         */
        private const val ITEM_TYPE_MENU_HEADER = 0
        private const val ITEM_TYPE_MENU_OPTION = 1
        private const val ITEM_TYPE_MENU_ACTION = 2
    }
}
