/*
 * Inflates a fixed onboarding layout into itself and exposes its children through simple
 * properties: message and detail text set as HTML, and show/hide switches for the deselect button,
 * the Wi-Fi setup row and the searching section. Hidden parts use GONE, so they take no space.
 * Clicks on the deselect and Wi-Fi setup buttons are wired from outside through the bind methods,
 * whose returned Disposable the caller holds. The help icon is the only click handled inside the
 * view, opening a web page.
 */
package com.raltania.tablo.mobile.ui.onboarding.notfound

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.raltania.tablo.mobile.R
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function

/**
 * A basic view to provide searching/Wi-Fi messaging during device searching.
 *
 */

class TabloNotFoundHelpView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    private val deviceImageView: ImageView by findView(R.id.device_image)
    private val helpIconView: ImageView by findView(R.id.help_icon)
    private val messageView: TextView by findView(R.id.message)
    private val detailView: TextView by findView(R.id.detail)
    private val searchingLayout: ViewGroup by findView(R.id.searching_layout)
    private val wifiSetupButtonLayout: ViewGroup by findView(R.id.wifi_setup_button_layout)

    internal val deselectButton: Button by findView(R.id.deselect_button)
    internal val searchAgainButton: Button by findView(R.id.search_again_button)
    internal val wifiSetupButton: Button by findView(R.id.wifi_setup_button)

    /**
     * The getter reads the view's current text instead of a stored field, so it returns what
     * setHtml rendered, not necessarily the string passed in.
     */
    var message: String
        get() = messageView.text.toString()
        set(value) { messageView.setHtml(value) }

    var detail: String
        get() = detailView.text.toString()
        set(value) { detailView.setHtml(value) }

    /**
     * The getter is true only for VISIBLE, and the setter only ever writes VISIBLE or GONE.
     */
    var deselectButtonVisible: Boolean
        get() = deselectButton.visibility == View.VISIBLE
        set(value) {
            deselectButton.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * This switches the layout around the button rather than the button itself, so the button's
     * own visibility is not consulted.
     */
    var beginWiFiSetupButtonVisible: Boolean
        get() = wifiSetupButtonLayout.visibility == View.VISIBLE
        set(value) {
            wifiSetupButtonLayout.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * No matching getter exists, so this state cannot be read back through the view.
     */
    fun setSearchMessageVisible(visible: Boolean) {
        searchingLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The default executor comes from defaultExecutor(). Keep the returned Disposable to release
     * the click binding later.
     */
    internal fun bindDeselectAction(
                action: VMAction0<Void>,
                executor: Function<VMAction0<Void>, Disposable> = defaultExecutor()
    ): Disposable = VMActions.bindClick(action, deselectButton, executor)

    internal fun bindWiFiSetupAction(
                action: VMAction0<Void>,
                executor: Function<VMAction0<Void>, Disposable> = defaultExecutor()
    ): Disposable = VMActions.bindClick(action, wifiSetupButton, executor)

    init {
        FrameLayout.inflate(context, R.layout.mobile_controller_onboarding_tablo_not_found_help, this)
        // This line comes after inflate, so the help icon has already been added to this view when
        // it is looked up.
        helpIconView.setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor-support.example/connectivity"))) }
    }
}
