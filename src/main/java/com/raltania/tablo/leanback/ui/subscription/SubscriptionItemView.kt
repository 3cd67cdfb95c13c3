/*
 * Shows one subscription as a focusable, rounded card with a title, subtitle, description, an HTML
 * state label and a list of warning rows. The init block inflates the layout, installs the rounded
 * background and registers the text views, the view itself and the drawable with a
 * FocusAppearanceCoordinator. Focus and enabled changes then drive that coordinator. Each bind
 * call rewrites the texts and rebuilds the warning rows, keeping the coordinator's set of warning
 * labels in step with the rows shown.
 */
package com.raltania.tablo.leanback.ui.subscription

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.FocusAppearanceCoordinator
import com.raltania.tablo.model.objects.account.AccountInfo
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.ui.children
import com.raltania.tablo.ui.common.RoundedGradientDrawable
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import java.util.Date

/**
 * A custom view for presenting an [AccountInfo.Subscription].
 */
class SubscriptionItemView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * These look up children of the layout inflated in init, and they are read only after that
     * inflate call.
     */
    private val title: TextView by findView(R.id.title)
    private val subtitle: TextView by findView(R.id.subtitle)
    private val state: TextView by findView(R.id.status_label)
    private val description: TextView by findView(R.id.description)
    private val warningsLayout: LinearLayout by findView(R.id.warnings_layout)

    /**
     * The same instance is set as the view background and handed to the coordinator, so focus
     * changes restyle the background that is actually drawn. It starts transparent.
     */
    private val backgroundDrawable by lazy {
        RoundedGradientDrawable().apply {
            cornerRadius = resources.getDimension(R.dimen.common_button_corner_radius)
            setColor(context.colorCompat(R.color.transparent))
        }
    }

    /**
     * Built on first use in init and shared by every later bind, focus and enable call.
     */
    private val appearanceCoordinator by lazy {
        FocusAppearanceCoordinator(context, isInEditMode)
    }

    init {
        // Inflation must run before any findView-backed property below is read.
        inflate(context, R.layout.leanback_view_subscription_item, this)

        // Focusable so the card can take focus and receive onFocusChanged.
        isFocusable = true
        background = backgroundDrawable

        // ViewOutlineProvider exists from API 21. Taking the outline from the background lets the
        // elevation shadow follow the rounded corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }

        with(appearanceCoordinator) {
            addTextView(title)
            addTextView(subtitle)
            addTextView(state)
            addTextView(description)

            addElevatedView(this@SubscriptionItemView)
            addBackgroundDrawable(backgroundDrawable)
        }
        // Applies the appearance of the registered views once, right after setup and before any
        // focus change.
        appearanceCoordinator.requestUpdate(true, true)
    }

    fun bind(subscription: AccountInfo.Subscription) {
        title.text = subscription.title
        subtitle.text = subscription.subtitle
        description.text = subscription.description
        // setHtml is used so the state strings may carry markup.
        state.setHtml(labelForState(subscription.state))
        bindWarnings(subscription)
    }

    private fun bindWarnings(subscription: AccountInfo.Subscription) {

        // Unregisters the old warning labels before their rows are removed, so the coordinator
        // keeps no detached views across rebinds.
        warningsLayout.children.filterIsInstance<SubscriptionWarningView>().forEach {
            appearanceCoordinator.removeTextView(it.label)
        }
        warningsLayout.removeAllViews()

        // A warning whose label is null adds no row.
        subscription.warnings.forEach { warning ->
            val label = labelForWarning(subscription, warning)
            if (label != null) {
                val warningView = createWarningView()
                warningView.setLabel(label)
                warningsLayout.addView(warningView)
                appearanceCoordinator.addTextView(warningView.label)
            }
        }

        val subscriptionState = subscription.state
        // A CloudDVR subscription in Grace gets one extra row, derived from its state rather than
        // from the warnings list. With an expiry date, the text includes that date as formatted by
        // DisplayFormatter.formattedDate. Without one, the no-date string is used.
        if (subscription is AccountInfo.Subscription.CloudDVR && subscriptionState is AccountInfo.Subscription.State.Grace) {
            val date = subscriptionState.expiryDate
            val label = if (date != null) {
                resources.getString(
                    R.string.manage_subscription_state_warning_clouddvr_grace_period,
                    DisplayFormatter.formattedDate(date, true)
                )
            } else {
                resources.getString(R.string.manage_subscription_state_warning_clouddvr_grace_period_no_date)
            }
            val warningView = createWarningView()
            warningView.setLabel(label)
            warningsLayout.addView(warningView)
            appearanceCoordinator.addTextView(warningView.label)
        }

        // The container collapses when neither the warnings nor the grace row added a child.
        warningsLayout.visibility = if (warningsLayout.childCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * Maps each state to one string. Active and Trial include the expiry date, formatted short and
     * without a year, when it is present, and otherwise use their no-expiry strings. Grace gets a
     * fixed label here, and its date appears only in the warning row.
     */
    private fun labelForState(state: AccountInfo.Subscription.State): String = when (state) {
        AccountInfo.Subscription.State.Pending -> {
            resources.getString(R.string.manage_subscription_state_pending)
        }
        AccountInfo.Subscription.State.Unavailable -> {
            resources.getString(R.string.manage_subscription_state_unavailable)
        }
        is AccountInfo.Subscription.State.Available -> {
            resources.getString(R.string.manage_subscription_state_available)
        }
        is AccountInfo.Subscription.State.Active -> {
            state.expiryDate?.let {
                resources.getString(R.string.manage_subscription_state_active, formatExpiryDate(it))
            } ?: resources.getString(R.string.manage_subscription_state_active_no_expiry)
        }
        is AccountInfo.Subscription.State.Trial -> {
            state.expiryDate?.let {
                resources.getString(R.string.manage_subscription_state_trial, formatExpiryDate(it))
            } ?: resources.getString(R.string.manage_subscription_state_trial_no_expiry)
        }
        is AccountInfo.Subscription.State.Grace -> {
            resources.getString(R.string.manage_subscription_state_grace)
        }
        AccountInfo.Subscription.State.Expired -> {
            resources.getString(R.string.manage_subscription_state_expired)
        }
    }

    private fun labelForWarning(
        subscription: AccountInfo.Subscription,
        warning: AccountInfo.Subscription.Warning
    ): String? = when (warning) {
        // Only the drive-disconnect warning has text. Every other warning maps to null and is
        // skipped.
        AccountInfo.Subscription.CloudDVR.Warnings.RequiresHardDriveDisconnect -> {
            resources.getString(R.string.manage_subscription_state_warning_clouddvr_disconnect_drive)
        }
        else -> {
            null
        }
    }

    /**
     * Inflated against warningsLayout to get its layout params but not attached to it, so the
     * caller adds the row. The cast requires the layout root to be a SubscriptionWarningView.
     */
    private fun createWarningView(): SubscriptionWarningView = LayoutInflater.from(context)
        .inflate(
            R.layout.leanback_view_subscription_warning_inflatable,
            warningsLayout,
            false
        ) as SubscriptionWarningView

    private fun formatExpiryDate(date: Date): String = DisplayFormatter.formattedShortDateNoYear(date, false)

    /**
     * Super runs first so the framework's focus handling completes before the coordinator
     * restyles.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        appearanceCoordinator.isFocused = gainFocus
    }

    /**
     * Forwards the enabled flag to the coordinator, which restyles the registered views.
     */
    override fun setEnabled(enabled: Boolean) {
        appearanceCoordinator.isEnabled = enabled
    }
}
