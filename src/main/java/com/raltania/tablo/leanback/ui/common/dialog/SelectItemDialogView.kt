/*
 * Builds a dialog body that shows a title, an optional message and caption, and a list of
 * selectable items drawn as checkable buttons. Each constructor inflates the layout and then hands
 * the current ItemAdapter to the recycler. Assigning a new itemAdapter attaches that adapter
 * instead. ItemAdapter keeps two lists. Changes to items are applied through DiffUtil, so only
 * rows that differ are notified. Changes to selectedItems rewrite the checked state of the buttons
 * on screen, through a listener that exists only while the adapter is attached to a RecyclerView.
 * Clicks are only reported through onItemClickedListener, and the adapter never changes
 * selectedItems by itself.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledButton
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView
import com.raltania.tablo.ui.children
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml

class SelectItemDialogView : FrameLayout {

    private val titleView by findView<TextView>(R.id.title)
    private val messageView by findView<TextView>(R.id.message)
    private val captionView by findView<TextView>(R.id.caption)
    internal val itemRecycler by findView<VerticalRecyclerView>(R.id.itemRecycler)

    /**
     * Adapter of the item list; assigning one also attaches it to the recycler view.
     */
    var itemAdapter: ItemAdapter = ItemAdapter()
        set(value) {
            field = value

            itemRecycler.adapter = value
        }

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.leanback_view_styled_select_item_dialog, this)
        // Inflation comes first so that the view with the itemRecycler id exists before the
        // default adapter is attached to it; the other constructors repeat the same two steps.
        itemRecycler.adapter = itemAdapter
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.leanback_view_styled_select_item_dialog, this)
        itemRecycler.adapter = itemAdapter
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.leanback_view_styled_select_item_dialog, this)
        itemRecycler.adapter = itemAdapter
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, R.layout.leanback_view_styled_select_item_dialog, this)
        itemRecycler.adapter = itemAdapter
    }

    var title: CharSequence
        get() = titleView.text
        set(value) {
            titleView.text = value
        }

    var message: CharSequence
        get() = messageView.text
        set(value) {
            messageView.text = value
            // A blank value, such as an empty string or "  ", hides the message with GONE so it
            // takes no space; any other text shows it again.
            messageView.visibility = if (value.isNotBlank()) View.VISIBLE else View.GONE
        }

    var caption: CharSequence
        get() = captionView.text
        set(value) {
            captionView.text = value
            // The caption follows the same rule as the message: blank text hides it and non-blank
            // text shows it.
            captionView.visibility = if (value.isNotBlank()) View.VISIBLE else View.GONE
        }

    open class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)

    open class ItemAdapter : RecyclerView.Adapter<ItemViewHolder>() {
        /**
         * The old list is kept so it can be diffed against the new one. The field is assigned
         * before dispatching so that any rebinding triggered by the dispatch already reads the new
         * list through getItemCount and onBindViewHolder.
         */
        var items: List<SelectItemDialog.SelectableItem> = listOf()
            set(value) {
                val oldItems = field

                field = value

                val result = calculateDiff(oldItems, field)

                // Dispatch only the changes between the old and the new list.
                result.dispatchUpdatesTo(this)
            }

        /**
         * Selection is matched by id, not by equality. Assigning a new list refreshes only the
         * buttons currently in the recycler; while the adapter is detached nothing is refreshed
         * until rows are bound again.
         */
        var selectedItems: List<SelectItemDialog.SelectableItem> = listOf()
            set(value) {
                field = value
                internalSelectedItemsChangedListener?.invoke()
            }

        /**
         * Non-null only between onAttachedToRecyclerView and onDetachedFromRecyclerView.
         */
        private var internalSelectedItemsChangedListener: (() -> Unit)? = null

        /**
         * Receives the item bound to the clicked button; callers decide whether to change
         * selectedItems in response.
         */
        var onItemClickedListener: ((SelectItemDialog.SelectableItem) -> Unit)? = null

        override fun getItemCount(): Int {
            return this.items.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)

            // The inflated root is cast to StyledButton, and both onBindViewHolder and the
            // selection listener rely on every row being one.
            val itemView: StyledButton =
                layoutInflater.inflate(R.layout.leanback_view_select_item_dialog_item_inflatable, parent, false) as StyledButton

            itemView.setAdjustDrawablesColor(true)

            val holder = ItemViewHolder(itemView)

            return holder
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val button = holder.itemView as StyledButton

            val item = this.items[position]

            button.setHtml(item.label)
            // The listener is replaced on each bind, so a recycled button reports the item it
            // currently shows rather than its earlier one.
            button.setOnClickListener {
                onItemClickedListener?.invoke(item)
            }

            // An item counts as selected when any selected entry has the same id, even if its
            // label differs; an empty selection leaves every row unchecked.
            val isItemSelected = this.selectedItems.firstOrNull { it.id == item.id } != null

            button.updateCheckedIconVisibility(isItemSelected)
        }

        private fun StyledButton.updateCheckedIconVisibility(checked: Boolean): StyledButton {
            isChecked = checked
            return this
        }

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            super.onAttachedToRecyclerView(recyclerView)

            // Refreshes the checked state of the visible buttons when the selection changes.
            this.internalSelectedItemsChangedListener = {
                val buttons = recyclerView.children.filterIsInstance<StyledButton>()

                for(button in buttons) {
                    val layoutParams = button.layoutParams as RecyclerView.LayoutParams

                    // The position is read from the layout params because the listener walks child
                    // views rather than view holders.
                    val adapterPosition = layoutParams.viewAdapterPosition

                    // A view whose adapter position is NO_POSITION is being removed or has no bound
                    // position, so its check is cleared instead of read from items.
                    if(adapterPosition == RecyclerView.NO_POSITION) {
                        button.isChecked = false
                    } else {
                        // Looks up the bound item through items, so the position must still fit
                        // the current list.
                        val item = items[adapterPosition]

                        val isItemSelected = this.selectedItems.firstOrNull { it.id == item.id } != null

                        button.isChecked = isItemSelected
                    }
                }
            }
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)

            // Dropping the listener keeps later selection changes from touching a recycler this
            // adapter no longer belongs to.
            this.internalSelectedItemsChangedListener = null
        }

        /**
         * Open so subclasses can supply a different diff. Rows are matched by id and their
         * contents are compared with equals, so an item keeping id 5 but with a new label counts
         * as a change and rebinds that row.
         */
        open fun calculateDiff(
            previousItems: List<SelectItemDialog.SelectableItem>,
            nextItems: List<SelectItemDialog.SelectableItem>
        ): DiffUtil.DiffResult {
            return DiffUtil.calculateDiff(
                object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int {
                        return previousItems.size
                    }

                    override fun getNewListSize(): Int {
                        return nextItems.size
                    }

                    override fun areItemsTheSame(
                        oldItemPosition: Int,
                        newItemPosition: Int
                    ): Boolean {
                        val oldItem = previousItems[oldItemPosition]
                        val newItem = nextItems[newItemPosition]

                        return oldItem.id == newItem.id
                    }

                    override fun areContentsTheSame(
                        oldItemPosition: Int,
                        newItemPosition: Int
                    ): Boolean {
                        val oldItem = previousItems[oldItemPosition]
                        val newItem = nextItems[newItemPosition]

                        return oldItem == newItem
                    }
                },

                // detectMoves
                    true
            )
        }
    }
}
