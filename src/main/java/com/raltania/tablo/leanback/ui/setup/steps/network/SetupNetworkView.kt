/*
 * Shows a setup step's network status, rebuilding the title, explanation, no-internet warning,
 * loading panel and continue button whenever connectionInfo is assigned. init inflates the layout
 * first, so the child views found through findView exist before anything touches them.
 * connectionInfo starts as Loading, but its setter does not run for that initial value, so init
 * sets up the loading look itself. Focus between the network settings and continue buttons goes
 * through a horizontal ChildFocusHelper, which is attached and detached with the window and asked
 * first on focus requests. Click handling is supplied from outside: a plain listener for settings
 * and a bound VMAction0 for continue.
 */
package com.raltania.tablo.leanback.ui.setup.steps.network

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledActionButton
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable

class SetupNetworkView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Wifi and Ethernet carry whether internet is reachable. Loading and NotConnected carry no
     * data.
     */
    sealed class ConnectionInfo {
        object Loading : ConnectionInfo()
        data class Wifi(val ssid: String, val hasInternetAccess: Boolean) : ConnectionInfo()
        data class Ethernet(val hasInternetAccess: Boolean) : ConnectionInfo()
        object NotConnected : ConnectionInfo()
    }

    private val titleView: TextView by findView(R.id.title)
    private val explanationView: TextView by findView(R.id.explanation)
    private val noInternetWarningLayout: ViewGroup by findView(R.id.no_internet_warning_layout)
    private val noInternetWarningView: TextView by findView(R.id.no_internet_warning)
    private val loadingNetworkInfoLayout: ViewGroup by findView(R.id.loading_info_layout)
    private val loadingNetworkInfoMessage: TextView by findView(R.id.loading_info_message)
    internal val networkSettingsButton: Button by findView(R.id.network_settings)
    internal val continueButton: StyledActionButton by findView(R.id.button)

    /**
     * Each assignment rewrites every piece of the status UI, so the states can be set in any order
     * and any number of times.
     */
    internal var connectionInfo: ConnectionInfo = ConnectionInfo.Loading
        set(value) {
            field = value
            when(value) {
                is ConnectionInfo.Wifi -> {
                    titleView.setHtml(when {
                        value.hasInternetAccess -> R.string.setup_network_title_connected
                        else -> R.string.setup_network_title_not_connected
                    })
                    explanationView.setHtml(
                        context.getString(R.string.setup_network_requirements_status_connected_wifi)
                    )
                    loadingNetworkInfoLayout.visibility = View.GONE
                    // Example: Wifi("Home", false) gives the not-connected title, shows the
                    // warning and hides continue. Wifi("Home", true) does the reverse.
                    noInternetWarningLayout.visibility = if(value.hasInternetAccess) View.GONE else View.VISIBLE
                    continueButton.visibility = if(value.hasInternetAccess) View.VISIBLE else View.GONE
                }
                is ConnectionInfo.Ethernet -> {
                    titleView.setHtml(when {
                        value.hasInternetAccess -> R.string.setup_network_title_connected
                        else -> R.string.setup_network_title_not_connected
                    })
                    explanationView.setHtml(R.string.setup_network_requirements_status_connected_ethernet)
                    loadingNetworkInfoLayout.visibility = View.GONE
                    noInternetWarningLayout.visibility = if(value.hasInternetAccess) View.GONE else View.VISIBLE
                    continueButton.visibility = if(value.hasInternetAccess) View.VISIBLE else View.GONE
                }
                is ConnectionInfo.NotConnected -> {
                    titleView.setHtml(R.string.setup_network_title_not_connected)
                    explanationView.setHtml(R.string.setup_network_requirements_status_not_connected)
                    loadingNetworkInfoLayout.visibility = View.GONE
                    // With no connection the warning is also hidden, because the explanation text
                    // already covers it. Network settings is the only action left.
                    noInternetWarningLayout.visibility = View.GONE
                    continueButton.visibility = View.GONE
                }
                is ConnectionInfo.Loading -> {
                    titleView.setHtml(R.string.setup_network_title_not_connected)
                    explanationView.setHtml(R.string.setup_network_requirements_status_not_connected)
                    // Loading reuses the not-connected texts and only adds the loading panel.
                    loadingNetworkInfoLayout.visibility = View.VISIBLE
                    noInternetWarningLayout.visibility = View.GONE
                    continueButton.visibility = View.GONE
                }
            }

            // For Loading, and for Wifi or Ethernet without internet, continue is GONE at this
            // point. A gone view does not take focus, so in practice only a connected state with
            // internet moves focus onto it.
            if(value !is ConnectionInfo.NotConnected) {
                continueButton.requestFocus(View.FOCUS_RIGHT)
            }
        }

    init {
        FrameLayout.inflate(context, R.layout.leanback_view_setup_network, this)
        // This repeats the Loading branch of the setter by hand, because assigning the initial
        // value does not invoke the setter.
        explanationView.setHtml(R.string.setup_network_requirements_status_not_connected)
        // The warning and loading texts never change after this, so they are set once here rather
        // than in the setter.
        noInternetWarningView.setHtml(R.string.setup_network_requirements_status_no_internet)
        loadingNetworkInfoMessage.setHtml(R.string.setup_network_loading_message)
        loadingNetworkInfoLayout.visibility = View.VISIBLE
        noInternetWarningLayout.visibility = View.GONE
    }

    /**
     * Passing null removes any earlier listener.
     */
    internal fun setNetworkSettingsButtonClickListener(listener: OnClickListener?) {
        networkSettingsButton.setOnClickListener(listener)
    }

    /**
     * The returned Disposable keeps the binding alive, and the caller must dispose it to release
     * the action.
     */
    internal fun bindContinueAction(action: VMAction0<Void>): Disposable {
        return VMActions.bindClick(action, continueButton, defaultExecutor())
    }

    /**
     * The helper is created on first use, after init has inflated the buttons. The delegate builds
     * its list when called, so filtering sees the buttons as they are at that moment, including
     * ones hidden by the setter.
     */
    private val focusHelper by lazy {
        ChildFocusHelper(this, ChildFocusHelper.Delegate {
            ChildFocusHelper.filterStrictlyFocusable(listOf(networkSettingsButton, continueButton))
        }).apply {
            setOrientation(ChildFocusHelper.Orientation.HORIZONTAL)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        focusHelper.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        focusHelper.onDetachedFromWindow()
    }

    /**
     * The helper gets the first chance to place focus. The framework's default search among
     * children runs only if it declines.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        if(focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    /**
     * Focus search is handed over entirely, with no fallback to the FrameLayout default.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        return focusHelper.focusSearch(focused, direction)
    }
}
