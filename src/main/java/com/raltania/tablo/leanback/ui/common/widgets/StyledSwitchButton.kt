/*
 * Builds a focusable, horizontally laid out row for a TV interface that shows a text label at the
 * start and a MaterialSwitch at the end, drawn on a rounded gradient background. Each constructor
 * creates the two children, creates a ButtonAppearanceHelper with this view as its listener, and
 * installs the background; the constructors that take attributes then apply the label and checked
 * values from XML. Focus, key, enabled and executing events are forwarded to the helper, and
 * appearance targets come back through animateTo, which animates the background color, label text
 * color and elevation together. Checked state is never stored here: every Checkable call reads or
 * writes the switch.
 */
package com.raltania.tablo.leanback.ui.common.widgets

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat

import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.common.ButtonAppearanceHelper
import com.raltania.tablo.ui.common.RoundedGradientDrawable
import com.raltania.tablo.ui.common.materialswitch.MaterialSwitch
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.extensions.isClick
import com.raltania.tablo.ui.rx.ExecutingStateView

class StyledSwitchButton : LinearLayout, ButtonAppearanceHelper.Listener, ExecutingStateView, Checkable {
    /**
     * Turns focus, press, enabled and executing events into appearance targets; it reports them
     * back through animateTo because this view passes itself in as the helper's listener.
     */
    private val appearanceHelper: ButtonAppearanceHelper
    private val label: AppCompatTextView
    private val switch_: MaterialSwitch
    /**
     * Set only by setEnabled. performClick and callOnClick check it, so a disabled row ignores
     * clicks even though it can still be focused.
     */
    private var _clickable = true

    /**
     * The running appearance animation, kept so the next animateTo call can cancel it before
     * starting a new one. It stays null until the first animated change.
     */
    private var animatorSet: AnimatorSet? = null

    /**
     * Color of the RoundedGradientDrawable background, exposed as a property so it can be
     * driven by ObjectAnimator calls (which need its setter public)
     */
    var roundedBackgroundColor: Int
        get() = (background as RoundedGradientDrawable).hackedColor
        set(value) = (background as RoundedGradientDrawable).setColor(value)

    /**
     * Reads and writes the label child directly, so it only works after the constructor has
     * assigned label.
     */
    var labelText: String
        get() = label.text.toString()
        set(value) { label.text = value }

    /**
     * Goes through isChecked, which delegates to the switch. The switch is the single source of
     * checked state, and this property is the one applyAttributes writes.
     */
    var switchChecked: Boolean
        get() = this.isChecked
        set(value) { this.isChecked = value}

    /**
     * Code-only constructor: it builds the same children and background as the XML constructors
     * but never calls applyAttributes, so the label starts empty and the switch keeps its default
     * checked state.
     */
    constructor(context: Context): super(context) {
        val newLabel = AppCompatTextView(context).apply {
            typeface = ResourcesCompat.getFont(context, R.font.common_body_font)
            ViewCompat.setElevation(this, resources.getDimension(R.dimen.common_elevation_delta))
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply {
                    // A weight of 1 lets the label take all the width the switch does not use,
                    // which pushes the switch to the end of the row.
                    weight = 1.0f
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setMargins(
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_start).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_top).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_end).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_bottom).toInt()
                    )
                }
        }

        // Children are added in this order so the label comes first in the horizontal layout and
        // the switch second.
        addView(newLabel)
        label = newLabel

        val newSwitch = MaterialSwitch(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply {
                    // Weight 0 keeps the switch at its wrap_content width, so extra space always
                    // goes to the label.
                    weight = 0.0f
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    setMargins(
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_start).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_top).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_end).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_bottom).toInt()
                    )
                }

            thumbColorForOffState = context.colorCompat(R.color.gray_40)
            // The slot uses the thumb color at alpha 76 out of 255, about 30% opacity. For
            // example, a thumb color of 0xFF999999 gives a slot color of 0x4C999999. The on-state
            // slot on the next lines follows the same rule.
            slotColorForOffState = ColorUtils.setAlphaComponent(thumbColorForOffState, 76)
            thumbColorForOnState = context.colorCompat(R.color.tablo_fill_blue)
            slotColorForOnState = ColorUtils.setAlphaComponent(thumbColorForOnState,76)
            setThumbShouldPulseWithColor(false)
        }

        addView(newSwitch)
        switch_ = newSwitch

        // Created before the background is set, because the background's first color is read from
        // this helper's unfocusedBackgroundColor.
        appearanceHelper = ButtonAppearanceHelper(context, this)

        isFocusable = true
        isFocusableInTouchMode = true
        // Turning off clipping on the row and its padding lets children, such as the label with
        // its raised elevation, draw outside their own bounds.
        clipChildren = false
        clipToPadding = false
        orientation = LinearLayout.HORIZONTAL

        // Must stay a RoundedGradientDrawable, because the roundedBackgroundColor getter and
        // setter cast background to that type.
        background = RoundedGradientDrawable().apply {
            setColor(appearanceHelper.unfocusedBackgroundColor)
            cornerRadius = resources.getDimension(R.dimen.common_button_corner_radius)
        }
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        val newLabel = AppCompatTextView(context).apply {
            typeface = ResourcesCompat.getFont(context, R.font.common_body_font)
            ViewCompat.setElevation(this, resources.getDimension(R.dimen.common_elevation_delta))
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply {
                    weight = 1.0f
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setMargins(
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_start).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_top).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_end).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_bottom).toInt()
                    )
                }
        }

        addView(newLabel)
        label = newLabel

        val newSwitch = MaterialSwitch(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply {
                    weight = 0.0f
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    setMargins(
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_start).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_top).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_end).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_bottom).toInt()
                    )
                }

            thumbColorForOffState = context.colorCompat(R.color.gray_40)
            slotColorForOffState = ColorUtils.setAlphaComponent(thumbColorForOffState, 76)
            thumbColorForOnState = context.colorCompat(R.color.tablo_fill_blue)
            slotColorForOnState = ColorUtils.setAlphaComponent(thumbColorForOnState,76)
            setThumbShouldPulseWithColor(false)
        }

        addView(newSwitch)
        switch_ = newSwitch

        appearanceHelper = ButtonAppearanceHelper(context, this)

        isFocusable = true
        isFocusableInTouchMode = true
        clipChildren = false
        clipToPadding = false
        orientation = LinearLayout.HORIZONTAL

        background = RoundedGradientDrawable().apply {
            setColor(appearanceHelper.unfocusedBackgroundColor)
            cornerRadius = resources.getDimension(R.dimen.common_button_corner_radius)
        }

        // Runs last because labelText and switchChecked write into the label and switch created
        // above.
        applyAttributes(context, attrs)
    }

    /**
     * Same setup as the two-argument constructor, with the default style attribute passed to the
     * superclass.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        val newLabel = AppCompatTextView(context).apply {
            typeface = ResourcesCompat.getFont(context, R.font.common_body_font)
            ViewCompat.setElevation(this, resources.getDimension(R.dimen.common_elevation_delta))
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply {
                    weight = 1.0f
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setMargins(
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_start).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_top).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_end).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_bottom).toInt()
                    )
                }
        }

        addView(newLabel)
        label = newLabel

        val newSwitch = MaterialSwitch(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply {
                    weight = 0.0f
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    setMargins(
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_start).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_top).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_end).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_bottom).toInt()
                    )
                }

            thumbColorForOffState = context.colorCompat(R.color.gray_40)
            slotColorForOffState = ColorUtils.setAlphaComponent(thumbColorForOffState, 76)
            thumbColorForOnState = context.colorCompat(R.color.tablo_fill_blue)
            slotColorForOnState = ColorUtils.setAlphaComponent(thumbColorForOnState,76)
            setThumbShouldPulseWithColor(false)
        }

        addView(newSwitch)
        switch_ = newSwitch

        appearanceHelper = ButtonAppearanceHelper(context, this)

        isFocusable = true
        isFocusableInTouchMode = true
        clipChildren = false
        clipToPadding = false
        orientation = LinearLayout.HORIZONTAL

        background = RoundedGradientDrawable().apply {
            setColor(appearanceHelper.unfocusedBackgroundColor)
            cornerRadius = resources.getDimension(R.dimen.common_button_corner_radius)
        }

        applyAttributes(context, attrs)
    }

    /**
     * Same setup again, this time also passing a default style resource to the superclass.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
        val newLabel = AppCompatTextView(context).apply {
            typeface = ResourcesCompat.getFont(context, R.font.common_body_font)
            ViewCompat.setElevation(this, resources.getDimension(R.dimen.common_elevation_delta))
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply {
                    weight = 1.0f
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setMargins(
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_start).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_top).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_end).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_bottom).toInt()
                    )
                }
        }

        addView(newLabel)
        label = newLabel

        val newSwitch = MaterialSwitch(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply {
                    weight = 0.0f
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    setMargins(
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_start).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_top).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_end).toInt(),
                        resources.getDimension(R.dimen.styled_switch_button_switch_margin_bottom).toInt()
                    )
                }

            thumbColorForOffState = context.colorCompat(R.color.gray_40)
            slotColorForOffState = ColorUtils.setAlphaComponent(thumbColorForOffState, 76)
            thumbColorForOnState = context.colorCompat(R.color.tablo_fill_blue)
            slotColorForOnState = ColorUtils.setAlphaComponent(thumbColorForOnState,76)
            setThumbShouldPulseWithColor(false)
        }

        addView(newSwitch)
        switch_ = newSwitch

        appearanceHelper = ButtonAppearanceHelper(context, this)

        isFocusable = true
        isFocusableInTouchMode = true
        clipChildren = false
        clipToPadding = false
        orientation = LinearLayout.HORIZONTAL

        background = RoundedGradientDrawable().apply {
            setColor(appearanceHelper.unfocusedBackgroundColor)
            cornerRadius = resources.getDimension(R.dimen.common_button_corner_radius)
        }

        applyAttributes(context, attrs)
    }

    /**
     * Visits only the attributes actually present in the XML, so an omitted label or checked
     * attribute leaves the current value alone instead of resetting it.
     */
    private fun applyAttributes(context: Context, attrs: AttributeSet) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.StyledSwitchButton)
        try {
            // When no StyledSwitchButton attributes are present, indexCount is 0 and nothing is
            // changed.
            if (attributes.indexCount > 0) {
                for (i in 0 until attributes.indexCount) {
                    when(val attr = attributes.getIndex(i)) {
                        // A label attribute with no string value becomes an empty label instead of
                        // null.
                        R.styleable.StyledSwitchButton_label -> labelText = attributes.getString(attr) ?: ""
                        // Written through switchChecked, so the value reaches the MaterialSwitch.
                        R.styleable.StyledSwitchButton_checked -> switchChecked = attributes.getBoolean(attr, false)
                        else -> throw IllegalStateException("Received unknown StyledSwitchButton: $attr")
                    }
                }
            }
        } finally {
            // Runs even when an unknown attribute throws, so the TypedArray is always returned to
            // the pool.
            attributes.recycle()
        }
    }

    /**
     * For a key event that isClick() accepts, the helper first gets its press-down cue, then the
     * switch gets a chance to handle the key. If the switch consumes the key, the superclass never
     * sees it. Any other key goes straight to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.isClick()) {
            appearanceHelper.onClickDown()

            // Passes the same keyCode and event straight to the child switch, which is not focused
            // itself.
            if (switch_.onKeyDown(keyCode, event)) {
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Mirrors onKeyDown: the helper gets onClickUp first, then the switch may consume the key
     * release before the superclass would see it.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (event.isClick()) {
            appearanceHelper.onClickUp()

            if (switch_.onKeyUp(keyCode, event)) {
                return true
            }
        }

        return super.onKeyUp(keyCode, event)
    }

    /**
     * Called as the helper's listener. From Lollipop on, the three properties animate from their
     * current values to the target values, so a new call that interrupts a running animation
     * continues smoothly from wherever that animation stopped. Before Lollipop, the background and
     * text colors jump straight to the targets and elevation is left unchanged.
     */
    override fun animateTo(appearance: ButtonAppearanceHelper.Appearance, durationMillis: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Cancelling first keeps two animator sets from writing the same properties at once.
            // For example, if focus arrives and leaves within one duration, only the second
            // animation keeps running.
            animatorSet?.cancel()

            animatorSet = AnimatorSet().apply {

                // The background is animated through the RoundedGradientDrawable's
                // "hacked-in" color property rather than the background tint
                play(ObjectAnimator.ofArgb(
                    this@StyledSwitchButton,
                    "roundedBackgroundColor",
                    roundedBackgroundColor,
                    appearance.backgroundColor
                )).with(ObjectAnimator.ofArgb(
                    label,
                    "textColor",
                    label.currentTextColor,
                    appearance.textColor
                )).with(ObjectAnimator.ofFloat(
                    this@StyledSwitchButton,
                    "elevation",
                    elevation,
                    appearance.elevation
                ))

                // One duration is applied to the whole set, and the three animators were joined
                // with play().with(), so they start together and finish together.
                duration = durationMillis

                start()
            }
        } else {
            // ObjectAnimator.ofArgb and the elevation property need Lollipop, so this branch sets
            // the colors directly without animating.
            setBackgroundColor(appearance.backgroundColor)
            label.setTextColor(appearance.textColor)
        }
    }

    /**
     * The superclass runs first so the framework records the new focus state, and only then does
     * the helper pick the focused or unfocused appearance.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        appearanceHelper.onFocusChanged(gainFocus)
    }

    /**
     * Does not call the superclass, so the view keeps its enabled state. Disabling works through
     * _clickable, which blocks clicks, and through the helper, which handles how the row looks.
     */
    override fun setEnabled(enabled: Boolean) {
        _clickable = enabled
        appearanceHelper.setEnabled(enabled)
    }

    /**
     * Forwards the executing state to both the helper and the switch, so the row's appearance and
     * the switch's own display change together.
     */
    override fun setIsExecuting(isExecuting: Boolean) {
        appearanceHelper.setIsExecuting(isExecuting)
        switch_.setIsExecuting(isExecuting)
    }

    /**
     * When disabled, the click listener is skipped and false is returned, meaning no click was
     * handled.
     */
    override fun performClick(): Boolean = if (_clickable) {
        super.performClick()
    } else {
        false
    }

    /**
     * Applies the same _clickable rule to direct callOnClick calls, which otherwise skip
     * performClick.
     */
    override fun callOnClick(): Boolean = if (_clickable) {
        super.callOnClick()
    } else {
        false
    }

    /**
     * The switch child is the only place checked state is stored.
     */
    override fun isChecked() = switch_.isChecked

    /**
     * Toggles the switch directly, so any change callbacks the switch has of its own also fire
     * from here.
     */
    override fun toggle() { switch_.toggle() }

    /**
     * Returns whatever the switch's setChecked returns, which in Kotlin is Unit for this override.
     */
    override fun setChecked(checked: Boolean) = switch_.setChecked(checked)

    companion object {
        private const val SWITCH_OFF_STATE_ALPHA = 0.3f
    }
}
