/*
 * Renders one discovered device as a card that shows its name, image, a status line and an
 * overflow menu, and forwards taps to caller-supplied listeners. Each constructor inflates the
 * layout and then binds click handling once. Every state property setter stores its value and
 * calls updateView, which redraws colors, the status line and the overflow button from the current
 * state. The popup menu is built anew on each tap, so the options it shows always match the state
 * at that moment.
 */
package com.raltania.tablo.mobile.ui.tablomanagement

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu

import com.raltania.tablo.mobile.R
import com.raltania.tablo.ui.common.RoundedGradientDrawable
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.findView

class DiscoveredTabloView : FrameLayout {

    /**
     * Local hides the status line; Remote and Unreachable each show their own icon, tint and
     * label.
     */
    enum class Reachability {
        Local,
        Remote,
        Unreachable
    }

    /**
     * Equality comes from itemId alone, which lets menuOptionVisible match options by value in its
     * when branches.
     */
    private data class MenuOption(val itemId: Int)

    companion object {
        private val MENU_OPTION_MORE_INFO = MenuOption(R.id.more_info)
        private val MENU_OPTION_EDIT_WIFI = MenuOption(R.id.edit_wifi)
        private val MENU_OPTION_FORGET = MenuOption(R.id.forget)
        /**
         * The order here is the order in which menu item visibility is set and checked.
         */
        private val MENU_OPTIONS = listOf(MENU_OPTION_MORE_INFO, MENU_OPTION_EDIT_WIFI, MENU_OPTION_FORGET)
    }

    private val container: ViewGroup by findView(R.id.container)
    private val deviceNameView: TextView by findView(R.id.device_name)
    private val deviceImageView: ImageView by findView(R.id.device_image)
    private val deviceReachabilityLayout: ViewGroup by findView(R.id.device_reachability_layout)
    private val deviceReachabilityIcon: ImageView by findView(R.id.device_reachability_icon)
    private val deviceReachabilityMessage: TextView by findView(R.id.device_reachability_message)
    private val moreButton: ImageButton by findView(R.id.more_button)
    /**
     * Created on first access, which happens in bindProperties; it gets the common corner radius
     * and a white base color.
     */
    private val backgroundDrawable: RoundedGradientDrawable by lazy {
        RoundedGradientDrawable().apply {
            cornerRadius = resources.getDimension(com.raltania.tablo.mobile.R.dimen.common_button_corner_radius)
            setColor(context.colorCompat(com.raltania.tablo.mobile.R.color.white))
        }
    }

    /**
     * Like the other state setters, each assignment runs a full updateView, even when the value is
     * unchanged.
     */
    var isPaired = false
        set(value) {
            field = value
            updateView()
        }

    var reachability = Reachability.Local
        set(value) {
            field = value
            updateView()
        }

    var isSetupComplete = false
        set(value) {
            field = value
            updateView()
        }

    var canEditWifi = false
        set(value) {
            field = value
            updateView()
        }

    var connectClickListener: (() -> Unit)? = null
    var moreInfoClickListener: (() -> Unit)? = null
    var editWifiClickListener: (() -> Unit)? = null
    var forgetClickListener: (() -> Unit)? = null

    /**
     * No backing field: the TextView holds the name, and setting it also refreshes the rest of the
     * view.
     */
    var deviceName: CharSequence
        get() = deviceNameView.text
        set(value) {
            deviceNameView.text = value
            updateView()
        }

    constructor(context: Context) : super(context) {
        // The layout must be inflated before bindProperties, which works on child views from this
        // layout; the other constructors repeat the same two steps.
        View.inflate(context, R.layout.mobile_view_discovered_tablo, this)
        bindProperties()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.mobile_view_discovered_tablo, this)
        bindProperties()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        View.inflate(context, R.layout.mobile_view_discovered_tablo, this)
        bindProperties()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        View.inflate(context, R.layout.mobile_view_discovered_tablo, this)
        bindProperties()
    }

    fun setDeviceImageResId(imageResId: Int) {
        deviceImageView.setImageResource(imageResId)
    }

    /**
     * Only the connect, edit-Wi-Fi and forget callbacks are cleared here.
     */
    fun clearActionBindings() {
        connectClickListener = null
        editWifiClickListener = null
        forgetClickListener = null
    }

    private fun bindProperties() {
        container.background = backgroundDrawable
        // A tap anywhere on the card goes to connectClickListener; when that is null, the tap does
        // nothing.
        container.setOnClickListener { connectClickListener?.invoke() }

        moreButton.setOnClickListener {
            val popupMenu = PopupMenu(context, moreButton)
            popupMenu.menuInflater.inflate(R.menu.tablo_management_discovered_more, popupMenu.menu)
            MENU_OPTIONS.forEach {
                // Visibility is read from the current isPaired and canEditWifi values each time
                // the menu opens.
                popupMenu.menu.findItem(it.itemId).isVisible = menuOptionVisible(it)
            }
            popupMenu.setOnMenuItemClickListener {
                // A known item runs its listener, if one is set, and the click counts as handled
                // (true). Any other id returns false, so the click is not consumed.
                when (it.itemId) {
                    R.id.more_info -> moreInfoClickListener?.invoke()
                    R.id.edit_wifi -> editWifiClickListener?.invoke()
                    R.id.forget -> forgetClickListener?.invoke()
                    else -> return@setOnMenuItemClickListener false
                }
                true
            }
            popupMenu.show()
        }
    }

    /**
     * Called only from the property setters, so until one is assigned the card shows the layout as
     * inflated.
     */
    private fun updateView() {
        updateViewColors()
        updateViewReachability()
        updateViewSetupState()
        moreButton.visibility = if (hasAtLeastOneVisibleMenuOption()) View.VISIBLE else View.GONE
    }

    private fun updateViewColors() {
        backgroundDrawable.setHackedColor(
            context.colorCompat(if (isPaired) R.color.tablo_management_discovered_tablo_paired_background else R.color.white)
        )
        val foregroundColor = context.colorCompat(if (isPaired) R.color.common_font_color else R.color.common_font_color)
        deviceNameView.setTextColor(foregroundColor)
        // imageTintList and imageTintMode exist only from Lollipop onward, so older devices keep
        // the default icon color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            moreButton.imageTintList = ColorStateList.valueOf(foregroundColor)
            moreButton.imageTintMode = PorterDuff.Mode.SRC_ATOP
        }
    }

    private fun updateViewReachability() {
        when (reachability) {
            Reachability.Local -> {
                deviceReachabilityLayout.visibility = GONE
            }
            Reachability.Remote -> {
                deviceReachabilityLayout.visibility = VISIBLE
                deviceReachabilityIcon.setImageResource(R.drawable.ic_public_white_24dp)
                deviceReachabilityIcon.setColorFilter(context.colorCompat(R.color.tablo_fill_blue), PorterDuff.Mode.SRC_ATOP)
                // The tint and label are set again on each update, because updateViewSetupState
                // may have replaced them on an earlier pass.
                deviceReachabilityMessage.text = "Remote"
            }
            Reachability.Unreachable -> {
                deviceReachabilityLayout.visibility = VISIBLE
                deviceReachabilityIcon.setImageResource(R.drawable.ic_help_white_24dp)
                deviceReachabilityIcon.setColorFilter(context.colorCompat(R.color.gray_40), PorterDuff.Mode.SRC_ATOP)
                deviceReachabilityMessage.text = "Unreachable"
            }
        }
    }

    // Runs after the reachability update, so a pending setup replaces the reachability indicator.
    private fun updateViewSetupState() {
        // When setup is incomplete, the card shows "Ready for Setup" whatever the reachability
        // value is, including Local, which would otherwise hide the status line.
        if (!isSetupComplete) {
            deviceReachabilityLayout.visibility = VISIBLE
            deviceReachabilityIcon.setImageResource(R.drawable.ic_play_arrow_white_24dp)
            deviceReachabilityIcon.setColorFilter(context.colorCompat(R.color.tablo_fill_blue), PorterDuff.Mode.SRC_ATOP)
            deviceReachabilityMessage.text = "Ready for Setup"
        }
    }

    /**
     * Maps each option to its visibility, keeps the true values and returns the first, or false if
     * none is left. For example, with canEditWifi false and isPaired false, the list is [true,
     * false, false], so the result is true.
     */
    private fun hasAtLeastOneVisibleMenuOption() = MENU_OPTIONS
            .map { menuOptionVisible(it) }
            .filter { it }
            .take(1)
            .firstOrNull() ?: false

    /**
     * More info is always shown, edit Wi-Fi follows canEditWifi, and forget follows isPaired. A
     * MenuOption outside the three constants throws IllegalArgumentException.
     */
    private fun menuOptionVisible(menuOption: MenuOption) = when (menuOption) {
        MENU_OPTION_MORE_INFO -> true
        MENU_OPTION_EDIT_WIFI -> canEditWifi
        MENU_OPTION_FORGET -> isPaired
        else -> throw IllegalArgumentException("Unknown menu option: $menuOption")
    }
}
