/*
 * A leanback view that shows a subtitle carrying a registration URI, an account identifier and a
 * vertical list of subscriptions, and passes item clicks outward with that identifier and URI
 * attached. Each constructor inflates the same layout into this view and attaches the adapter.
 * bindViewData fills the texts and replaces the list. The adapter diffs the old list against the
 * new one, so only rows that changed are updated. Focus searches and initial focus requests go
 * first to a ChildFocusHelper that sees only the recycler.
 */
package com.raltania.tablo.leanback.ui.subscription

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView
import com.raltania.tablo.model.objects.account.AccountInfo
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml
import java.net.URI

class ManageSubscriptionView : FrameLayout {

    private val titleView: TextView by findView(R.id.title)
    private val subtitleView: TextView by findView(R.id.subtitle)
    private val identifierView: TextView by findView(R.id.identifier)
    private val subscriptionsRecycler: VerticalRecyclerView by findView(R.id.subscriptions_recycler)

    /**
     * Created lazily on first access, which happens in whichever constructor runs, so every
     * instance gets one adapter that is kept across binds.
     */
    private val subscriptionsAdapter by lazy { SubscriptionsAdapter() }

    /**
     * Built on the first focus search or focus request. Its delegate offers the recycler as the
     * only child to move focus through, and it moves vertically.
     */
    private val focusHelper by lazy {
        ChildFocusHelper(
            this,
            ChildFocusHelper.Delegate { listOf(subscriptionsRecycler) }
        ).apply {
            setOrientation(ChildFocusHelper.Orientation.VERTICAL)
        }
    }

    constructor(context: Context) : super(context) {
        // Inflation runs before the adapter assignment because the recycler is a child of this
        // inflated layout.
        inflate(context, R.layout.leanback_view_manage_subscription, this)
        subscriptionsRecycler.adapter = subscriptionsAdapter
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.leanback_view_manage_subscription, this)
        subscriptionsRecycler.adapter = subscriptionsAdapter
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        inflate(context, R.layout.leanback_view_manage_subscription, this)
        subscriptionsRecycler.adapter = subscriptionsAdapter
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, R.layout.leanback_view_manage_subscription, this)
        subscriptionsRecycler.adapter = subscriptionsAdapter
    }

    fun bindViewData(
        identifier: String,
        registrationUri: URI,
        subscriptions: List<AccountInfo.Subscription>
    ) {
        // The URI's string form fills the format argument of the string resource, and the result
        // is rendered as HTML.
        subtitleView.setHtml(resources.getString(R.string.manage_subscription_subtitle, registrationUri.toString()))
        identifierView.setHtml(resources.getString(R.string.manage_subscription_identifier, identifier))
        subscriptionsAdapter.subscriptions = subscriptions

        // Each bind replaces this listener, so a click reports the identifier and URI from the
        // latest bind. If the outer listener is null, clicks do nothing.
        subscriptionsAdapter.onSubscriptionClickedListener = { subscription ->
            onSubscriptionClickedListener?.invoke(subscription, identifier, registrationUri)
        }
    }

    //region Subscription Listener
    var onSubscriptionClickedListener: ((
        subscription: AccountInfo.Subscription,
        identifier: String,
        registrationUri: URI
    ) -> Unit)? = null

    //endregion
    //region Focus Handling
    override fun focusSearch(focused: View?, direction: Int): View? = focusHelper.focusSearch(focused, direction)

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // The helper gets the first chance to place focus. Only when it returns false does the
        // normal FrameLayout search run.
        return if (focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            true
        } else {
            super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
        }
    }

    //endregion
//region Subscriptions Adapter

    internal class SubscriptionVH(view: SubscriptionItemView) : RecyclerView.ViewHolder(view)

    internal class SubscriptionsAdapter : RecyclerView.Adapter<SubscriptionVH>() {

        var subscriptions: List<AccountInfo.Subscription> = listOf()
            set(value) {
                // The previous list is kept so it can be diffed. The field is set before
                // dispatching so that getItemCount already reports the new size while updates are
                // applied.
                val prev = field
                val next = value
                field = next
                calculateDiff(prev, next).dispatchUpdatesTo(this)
            }

        var onSubscriptionClickedListener: ((subscription: AccountInfo.Subscription) -> Unit)? = null

        override fun getItemCount(): Int = subscriptions.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionVH {
            return SubscriptionVH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.leanback_view_subscription_item_inflatable, parent, false) as SubscriptionItemView
            )
        }

        override fun onBindViewHolder(holder: SubscriptionVH, position: Int) {
            val subscriptionView = holder.itemView as SubscriptionItemView
            val subscription = subscriptions[position]
            subscriptionView.bind(subscription)
            // The click handler is set again on every bind and captures the subscription at this
            // position at bind time.
            subscriptionView.setOnClickListener {
                onSubscriptionClickedListener?.invoke(subscription)
            }
        }

        override fun onViewRecycled(holder: SubscriptionVH) {
            super.onViewRecycled(holder)
            // Clears the handler so a recycled view cannot report an item it no longer shows.
            holder.itemView.setOnClickListener(null)
        }

        private fun calculateDiff(
            prevList: List<AccountInfo.Subscription>,
            nextList: List<AccountInfo.Subscription>
        ): DiffUtil.DiffResult {

            val diffCB = object : DiffUtil.Callback() {
                override fun getOldListSize() = prevList.size
                override fun getNewListSize() = nextList.size

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    // Items count as the same when they are of the same subscription type
                    val oldItem = prevList[oldItemPosition]
                    val newItem = nextList[newItemPosition]
                    // Rows match by runtime class alone. For example, old [X(a)] and new [X(b)] of
                    // one class count as the same item, and areContentsTheSame then reports a
                    // change at position 0 instead of a removal and an insertion.
                    return oldItem::class == newItem::class
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    // Uses the subscription's equals, so any differing field triggers a rebind of
                    // that row.
                    return prevList[oldItemPosition] == nextList[newItemPosition]
                }
            }

            // Move detection is on, so a reordering of matched items is dispatched as moves.
            return DiffUtil.calculateDiff(diffCB, true)
        }
    }
    //endregion
}
