/*
 * Shows a RecyclerView list made of header rows, discovered-device rows, one action row and footer
 * rows, each with its own view type and holder. Callers replace the whole `items` list, and its
 * setter diffs the new list against the old one to send fine-grained change notifications.
 * `getItemViewType` maps each `Item` subtype to a constant, `onCreateViewHolder` inflates the
 * matching layout as a custom view, and `onBindViewHolder` pushes data and click lambdas into that
 * view. The lambdas read the nullable listener properties only when clicked, so listeners can be
 * set or replaced after rows are bound.
 */
package com.raltania.tablo.mobile.ui.tablomanagement

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.raltania.tablo.mobile.R
import com.raltania.tablo.ui.extensions.fromHtml
import com.raltania.tablo.ui.tablo.TabloDeviceImage
import com.raltania.tablo.viewmodel.tablomanagement.ReachableTabloViewData

class TabloManagerListAdapter : RecyclerView.Adapter<TabloManagerListAdapter.TabloViewHolder>() {

    /**
     * Row models; the data classes compare by value, and `Actions` is a single object, so any two
     * `Actions` entries are equal.
     */
    sealed class Item {
        data class Header(val text: String) : Item()
        data class DiscoveredTablo(val viewData: ReachableTabloViewData) : Item()
        object Actions : Item()
        data class Footer(val text: String) : Item()
    }

    /**
     * Each holder subtype wraps exactly one custom view, and the view type decides which subtype
     * is created for a row.
     */
    sealed class TabloViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        data class Header(val view: HeaderView) : TabloViewHolder(view)
        data class DiscoveredTablo(val view: DiscoveredTabloView) : TabloViewHolder(view)
        data class Actions(val view: ActionsView) : TabloViewHolder(view)
        data class Footer(val view: FooterView) : TabloViewHolder(view)
    }

    /**
     * Device-row callbacks receive the bound item; while a listener is null, its clicks do
     * nothing.
     */
    var onItemClickListener: ((Item.DiscoveredTablo) -> Unit)? = null
    var onMoreInfoClickListener: ((Item.DiscoveredTablo) -> Unit)? = null
    var onEditWifiClickListener: ((Item.DiscoveredTablo) -> Unit)? = null
    var onForgetClickListener: ((Item.DiscoveredTablo) -> Unit)? = null
    var onRescanClickListener: (() -> Unit)? = null
    var onLaunchWiFiSetupClickListener: (() -> Unit)? = null

    /**
     * The field is swapped before the diff is dispatched because the notifications can make the
     * adapter read `getItemCount` and rebind rows, which must already see the new list. The diff
     * runs on the calling thread.
     */
    var items: List<Item> = listOf()
        set(value) {
            val oldItems = field
            field = value
            DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                // Rows of different classes are never the same item. Device rows are matched by
                // `serverID`, so a changed device is reported as a change rather than a remove and
                // insert. Other rows match only when equal, so Header("A") replaced by Header("B")
                // becomes a remove plus an insert.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    val oldItem = oldItems[oldItemPosition]
                    val newItem = value[newItemPosition]
                    if (oldItem::class != newItem::class) {
                        return false
                    }
                    return when {
                        oldItem is Item.DiscoveredTablo && newItem is Item.DiscoveredTablo -> {
                            oldItem.viewData.tabloInfo.serverID == newItem.viewData.tabloInfo.serverID
                        }
                        else -> oldItem == newItem
                    }
                }

                override fun getOldListSize(): Int = oldItems.size

                override fun getNewListSize(): Int = value.size

                // Called only for pairs that `areItemsTheSame` matched; for device rows, equal
                // `serverID` but unequal items means the row is rebound.
                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    oldItems[oldItemPosition] == value[newItemPosition]
            }).dispatchUpdatesTo(this@TabloManagerListAdapter)
        }

    /**
     * Replaces the given row with a copy whose view data is rebuilt from the same `tabloInfo` with
     * `false` as the second argument.
     */
    internal fun markTabloItemUnpaired(item: Item.DiscoveredTablo) {
        val unpairedTablo = Item.DiscoveredTablo(
            ReachableTabloViewData(
                item.viewData.tabloInfo,
                false
            )
        )

        // `indexOf` uses equality, so an item that no longer equals any current entry is not found
        // and nothing changes.
        val position = items.indexOf(item)
        if (position >= 0) {
            // A new list is built because the setter diffs against the previous reference;
            // changing the current list in place would leave nothing to compare.
            val newItems = mutableListOf<Item>()
            newItems.addAll(items)
            newItems[position] = unpairedTablo
            // Assigning through the setter performs the DiffUtil update for us.
            items = newItems
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // The `when` covers every subtype of the sealed class, so adding an `Item` subtype fails
        // to compile until it is mapped here.
        return when (item) {
            is Item.Header -> VIEW_TYPE_HEADER
            is Item.DiscoveredTablo -> VIEW_TYPE_TABLO
            is Item.Actions -> VIEW_TYPE_ACTIONS
            is Item.Footer -> VIEW_TYPE_FOOTER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabloViewHolder {
        // Each layout's root must be the custom view named in the cast, otherwise inflation throws
        // a ClassCastException. The root is not attached here because RecyclerView attaches it.
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.mobile_view_tablo_management_list_header_inflatable, parent, false) as HeaderView
                TabloViewHolder.Header(view)
            }
            VIEW_TYPE_TABLO -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.mobile_view_discovered_tablo_inflatable, parent, false) as DiscoveredTabloView
                TabloViewHolder.DiscoveredTablo(view)
            }
            VIEW_TYPE_ACTIONS -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.mobile_view_tablo_management_list_actions_inflatable, parent, false) as ActionsView
                TabloViewHolder.Actions(view)
            }
            VIEW_TYPE_FOOTER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.mobile_view_tablo_management_list_footer_inflatable, parent, false) as FooterView
                TabloViewHolder.Footer(view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: TabloViewHolder, position: Int) {
        val item = items[position]
        // Both the item and the holder type must match; a mismatched pair is left unbound without
        // any error.
        if (item is Item.Header && holder is TabloViewHolder.Header) {
            bindHeaderViewHolder(holder, item)
        } else if (item is Item.DiscoveredTablo && holder is TabloViewHolder.DiscoveredTablo) {
            bindDiscoveredTabloViewHolder(holder, item)
        } else if (item is Item.Actions && holder is TabloViewHolder.Actions) {
            bindActionsViewHolder(holder, item)
        } else if (item is Item.Footer && holder is TabloViewHolder.Footer) {
            bindFooterViewHolder(holder, item)
        }
    }

    private fun bindHeaderViewHolder(holder: TabloViewHolder.Header, header: Item.Header) {
        holder.view.headerText = header.text.fromHtml()
    }

    private fun bindDiscoveredTabloViewHolder(
        holder: TabloViewHolder.DiscoveredTablo,
        tablo: Item.DiscoveredTablo
    ) {
        val view = holder.view
        val viewData = tablo.viewData

        view.deviceName = viewData.name
        view.isPaired = viewData.isPaired
        view.isSetupComplete = viewData.tabloInfo.serverInfo.isSetupCompleted
        // Wi-Fi editing needs a model that supports Wi-Fi and a local connection to the device.
        view.canEditWifi = viewData.tabloInfo.serverInfo.model.isWifiSupported && viewData.tabloInfo.isLocal
        // Local takes precedence, so a device that is both local and reachable remotely shows as
        // Local.
        view.reachability = when {
            viewData.tabloInfo.isLocal -> DiscoveredTabloView.Reachability.Local
            viewData.tabloInfo.isReachableRemotely -> DiscoveredTabloView.Reachability.Remote
            else -> DiscoveredTabloView.Reachability.Unreachable
        }
        view.setDeviceImageResId(TabloDeviceImage.imageResourceForTablo(viewData.tabloInfo.type))

        view.connectClickListener = { onItemClickListener?.invoke(tablo) }
        view.moreInfoClickListener = { onMoreInfoClickListener?.invoke(tablo) }
        view.editWifiClickListener = { onEditWifiClickListener?.invoke(tablo) }
        view.forgetClickListener = { onForgetClickListener?.invoke(tablo) }
    }

    private fun bindActionsViewHolder(
        holder: TabloViewHolder.Actions,
        actions: Item.Actions
    ) {
        holder.view.onRescanClickListener = { onRescanClickListener?.invoke() }
        holder.view.onWifiSetupClickListener = { onLaunchWiFiSetupClickListener?.invoke() }
    }

    private fun bindFooterViewHolder(
        holder: TabloViewHolder.Footer,
        footer: Item.Footer
    ) {
        holder.view.footerText = footer.text.fromHtml()
    }

    /**
     * Only device rows clear their action bindings here. Action rows keep their lambdas, which the
     * next bind overwrites.
     */
    override fun onViewRecycled(holder: TabloViewHolder) {
        super.onViewRecycled(holder)

        if (holder is TabloViewHolder.DiscoveredTablo) {
            holder.view.clearActionBindings()
        }
    }

    /**
     * These values must stay distinct, and `getItemViewType` and `onCreateViewHolder` must use the
     * same ones.
     */
    companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_TABLO = 1
        const val VIEW_TYPE_ACTIONS = 2
        const val VIEW_TYPE_FOOTER = 3
    }

}
