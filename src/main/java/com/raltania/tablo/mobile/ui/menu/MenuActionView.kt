/*
 * A clickable, checkable menu row that shows a MenuItem.Action's label and icon and colors its
 * background, text and icon from two independent flags: the checked state held by the view and the
 * enabled flag of the bound item. Colors come from two Appearance sets built lazily from
 * resources, and appearance picks one of them on each read according to isChecked. Both bindItem
 * and setChecked end in updateAppearance, so the final colors are the same in whichever order they
 * are called.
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
import com.raltania.tablo.mobile.R
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.findView

class MenuActionView : FrameLayout, Checkable {

    /**
     * Backing field for Checkable; it starts false, so the normal appearance applies until
     * setChecked is called.
     */
    private var checked = false
    var item: MenuItem.Action? = null

    /**
     * Each Appearance is resolved from resources on first use and then reused for the life of the
     * view.
     */
    private val normalAppearance by lazy { createNormalAppearance() }
    private val checkedAppearance by lazy { createCheckedAppearance() }
    /**
     * Re-evaluated on every read, so the set helpers always use the color set that matches the
     * current checked state.
     */
    private val appearance get() = if (isChecked) checkedAppearance else normalAppearance

    private val container: ViewGroup by findView(R.id.container)
    private val icon: ImageView by findView(R.id.icon)
    private val label: TextView by findView(R.id.label)

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.mobile_view_main_menu_item, this)
        isClickable = true

        // Before any item is bound, text and icon get the enabled colors of the normal appearance;
        // the container background keeps its layout value until updateAppearance runs.
        setIconColorFilterForState(true)
        setTextColorForState(true)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.mobile_view_main_menu_item, this)
        isClickable = true

        setIconColorFilterForState(true)
        setTextColorForState(true)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(context, R.layout.mobile_view_main_menu_item, this)
        isClickable = true

        setIconColorFilterForState(true)
        setTextColorForState(true)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        inflate(context, R.layout.mobile_view_main_menu_item, this)
        isClickable = true

        setIconColorFilterForState(true)
        setTextColorForState(true)
    }

    fun bindItem(menuItem: MenuItem.Action) {
        item = menuItem
        label.text = menuItem.label
        // The icon is always normalIconId whatever the checked state; only its tint changes with
        // the state.
        setIcon(menuItem.normalIconId)
        updateAppearance()
    }

    fun unbindItem() {
        // Only the reference is cleared; label, icon and colors stay as last drawn until the next
        // bind or setChecked.
        item = null
    }

    override fun isChecked() = checked
    override fun toggle() {
        // Assigning the property goes through setChecked, so toggling also refreshes the colors.
        isChecked = !isChecked
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        updateAppearance()
    }

    private fun updateAppearance() {
        // With no bound item the row is drawn as disabled. Example: checked with an enabled item
        // gives a tablo_fill_blue background, tablo_text_light text and a white icon; the same
        // item unchecked gives a transparent background, tablo_text_dark text and a
        // tablo_fill_blue icon.
        setBackgroundColorForState(item?.enabled ?: false)
        setTextColorForState(item?.enabled ?: false)
        setIconColorFilterForState(item?.enabled ?: false)
    }

    private fun setBackgroundColorForState(enabled: Boolean) {
        container.setBackgroundColor(if (enabled) appearance.normalBackgroundColor else appearance.disabledBackgroundColor)
    }

    private fun setTextColorForState(enabled: Boolean) {
        label.setTextColor(if (enabled) appearance.normalTextColor else appearance.disabledTextColor)
    }

    private fun setIcon(@DrawableRes resId: Int) {
        icon.setImageResource(resId)
    }

    private fun setIconColorFilterForState(enabled: Boolean) {
        // SRC_ATOP paints the color only over the drawable's non-transparent pixels, so the icon
        // keeps its shape but takes a single color.
        icon.setColorFilter(if (enabled) appearance.normalIconColor else appearance.disabledIconColor, PorterDuff.Mode.SRC_ATOP)
    }

    internal fun createNormalAppearance(): Appearance {
        val resources = resources
        val normalTextColor = resources.colorCompat(R.color.tablo_text_dark)
        val disabledTextColor = resources.colorCompat(R.color.tablo_text_dark_secondary)
        val normalIconColor = resources.colorCompat(R.color.tablo_fill_blue)
        val disabledIconColor = resources.colorCompat(R.color.tablo_text_dark_secondary)
        val normalBackgroundColor = resources.colorCompat(R.color.transparent)
        val disabledBackgroundColor = resources.colorCompat(R.color.black_alpha10)
        return Appearance(normalTextColor, disabledTextColor, normalIconColor, disabledIconColor, normalBackgroundColor, disabledBackgroundColor)
    }

    /**
     * The disabled text and icon colors match the normal set, so a checked disabled row differs
     * only by its darker black_alpha25 background.
     */
    internal fun createCheckedAppearance(): Appearance {
        val resources = resources
        val normalTextColor = resources.colorCompat(R.color.tablo_text_light)
        val disabledTextColor = resources.colorCompat(R.color.tablo_text_dark_secondary)
        val normalIconColor = resources.colorCompat(R.color.white)
        val disabledIconColor = resources.colorCompat(R.color.tablo_text_dark_secondary)
        val normalBackgroundColor = resources.colorCompat(R.color.tablo_fill_blue)
        val disabledBackgroundColor = resources.colorCompat(R.color.black_alpha25)
        return Appearance(normalTextColor, disabledTextColor, normalIconColor, disabledIconColor, normalBackgroundColor, disabledBackgroundColor)
    }

    /**
     * Color set for one checked state; each pair holds the enabled and the disabled color for one
     * part of the row.
     */
    internal data class Appearance(
        @ColorInt
        val normalTextColor: Int,
        @ColorInt
        val disabledTextColor: Int,
        @ColorInt
        val normalIconColor: Int,
        @ColorInt
        val disabledIconColor: Int,
        @ColorInt
        val normalBackgroundColor: Int,
        @ColorInt
        val disabledBackgroundColor: Int
    )
}
