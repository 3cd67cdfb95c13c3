/*
 * Renders one main-menu option as a checkable row whose background, label color and icon tint
 * follow two flags: checked and the bound option's enabled state. The checked flag picks one of
 * two lazily built color sets, and the enabled flag picks the normal or disabled color within that
 * set. bindItem stores the option, sets its label and icon, then recolors. setChecked and toggle
 * only change the flag and recolor, reusing whatever option is currently bound.
 */
package com.raltania.tablo.mobile.ui.menu

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.VisibleForTesting
import com.raltania.tablo.mobile.R
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.findView

class MenuItemView : FrameLayout, Checkable {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0)
        : super(context, attrs, defStyleAttr, defStyleRes) {
        // Inflating first means the child views are in the hierarchy before the color setters
        // below look them up.
        inflate(context, R.layout.mobile_view_main_menu_item, this)

        isClickable = true
        // At this point checked is still false, so the normal set's enabled text and icon colors
        // apply; the container background is not set until updateAppearance runs.
        setIconColorFilterForState(true)
        setTextColorForState(true)
    }

    /**
     * Lazy, so colors are resolved from resources on first use rather than while the view is
     * built.
     */
    private val normalAppearance by lazy { createNormalAppearance() }
    private val checkedAppearance by lazy { createCheckedAppearance() }

    private val container by findView<ViewGroup>(R.id.container)
    private val icon by findView<ImageView>(R.id.icon)
    private val label by findView<TextView>(R.id.label)

    /**
     * Read on every recolor, so a change to checked takes effect on the next updateAppearance
     * call.
     */
    private val appearance get() = if (isChecked) checkedAppearance else normalAppearance
    private var checked: Boolean = false

    var item: MenuItem.Option? = null

    fun bindItem(menuItem: MenuItem.Option) {
        item = menuItem
        label.text = menuItem.label
        // Always uses the option's normal icon; only the tint, not the drawable, changes with the
        // checked state.
        setIcon(menuItem.normalIconId)
        updateAppearance()
    }

    /**
     * Clears only the reference; the colors already applied stay until the next bind or
     * setChecked.
     */
    fun unbindItem() {
        item = null
    }

    override fun isChecked() = checked

    override fun toggle() {
        // Assigns through the isChecked property, so it goes through setChecked and recolors.
        isChecked = !isChecked
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        updateAppearance()
    }

    /**
     * With no bound option, enabled counts as false and every color takes its disabled variant.
     * Example: checked with a disabled option gives black_alpha25 background and
     * tablo_text_dark_secondary text and icon.
     */
    private fun updateAppearance() {
        setBackgroundColorForState(item?.enabled ?: false)
        setTextColorForState(item?.enabled ?: false)
        setIconColorFilterForState(item?.enabled ?: false)
    }

    private fun setBackgroundColorForState(enabled: Boolean) = container.setBackgroundColor(
        when (enabled) {
            true -> appearance.normalBackgroundColor
            false -> appearance.disabledBackgroundColor
        }
    )

    private fun setTextColorForState(enabled: Boolean) = label.setTextColor(
        when (enabled) {
            true -> appearance.normalTextColor
            false -> appearance.disabledTextColor
        }
    )

    private fun setIcon(@DrawableRes iconId: Int) = icon.setImageResource(iconId)

    private fun setIconColorFilterForState(enabled: Boolean) {
        @ColorInt
        val iconColor = when (enabled) {
            true -> appearance.normalIconColor
            false -> appearance.disabledIconColor
        }
        // SRC_ATOP paints the color only over the icon's opaque pixels, keeping the icon's shape.
        icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
    }

    @VisibleForTesting
    internal fun createNormalAppearance(): Appearance {
        @ColorInt val normalText = resources.colorCompat(R.color.tablo_text_dark)
        @ColorInt val disabledText = resources.colorCompat(R.color.tablo_text_dark_secondary)
        @ColorInt val normalIcon = resources.colorCompat(R.color.tablo_fill_blue)
        @ColorInt val disabledIcon = resources.colorCompat(R.color.tablo_text_dark_secondary)
        @ColorInt val normalBackground = resources.colorCompat(R.color.transparent)
        @ColorInt val disabledBackground = resources.colorCompat(R.color.black_alpha10)

        return Appearance(
            normalTextColor = normalText,
            disabledTextColor = disabledText,
            normalIconColor = normalIcon,
            disabledIconColor = disabledIcon,
            normalBackgroundColor = normalBackground,
            disabledBackgroundColor = disabledBackground
        )
    }

    @VisibleForTesting
    internal fun createCheckedAppearance(): Appearance {
        @ColorInt val normalText = resources.colorCompat(R.color.tablo_text_light)
        @ColorInt val disabledText = resources.colorCompat(R.color.tablo_text_dark_secondary)
        @ColorInt val normalIcon = resources.colorCompat(R.color.white)
        @ColorInt val disabledIcon = resources.colorCompat(R.color.tablo_text_dark_secondary)
        @ColorInt val normalBackground = resources.colorCompat(R.color.tablo_fill_blue)
        @ColorInt val disabledBackground = resources.colorCompat(R.color.black_alpha25)

        return Appearance(
            normalTextColor = normalText,
            disabledTextColor = disabledText,
            normalIconColor = normalIcon,
            disabledIconColor = disabledIcon,
            normalBackgroundColor = normalBackground,
            disabledBackgroundColor = disabledBackground
        )
    }

    /**
     * Holds one color triple per enabled state, so a lookup takes the checked state first and then
     * enabled.
     */
    internal data class Appearance(
        @ColorInt val normalTextColor: Int,
        @ColorInt val disabledTextColor: Int,
        @ColorInt val normalIconColor: Int,
        @ColorInt val disabledIconColor: Int,
        @ColorInt val normalBackgroundColor: Int,
        @ColorInt val disabledBackgroundColor: Int
    )
}
