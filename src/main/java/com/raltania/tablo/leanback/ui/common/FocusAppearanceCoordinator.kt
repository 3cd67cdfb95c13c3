/*
 * Drives the look of a button-like control by animating text colour, hint colour, background
 * colour and elevation on every registered view or drawable. Changing any of the four state flags
 * makes updateAppearance compute a new target Appearance. applyAppearance passes that target to
 * onApplyAppearance only when it differs from the last one stored. On Lollipop and later the
 * change plays as one AnimatorSet, and any set still running is cancelled first; earlier platforms
 * set the final values directly. Adding a target forces an immediate re-apply so it matches the
 * current state at once.
 */
package com.raltania.tablo.leanback.ui.common

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.raltania.tablo.ui.R
import com.raltania.tablo.ui.common.RoundedGradientDrawable
import com.raltania.tablo.ui.util.UiUtils

/**
 * isInEditMode uses literal colours and dp-converted elevations instead of resource lookups.
 * Subclasses may override the two onApply hooks.
 */
open class FocusAppearanceCoordinator(
      val context: Context
    , val isInEditMode: Boolean = false
) {
    /**
     * Durations in milliseconds: the normal focus transition, and the shorter ones used for
     * pressing, releasing or toggling executing.
     */
    private val ANIMATION_DURATION = 250L
    private val CLICKED_ANIMATION_DURATION = 50L
    private val RELEASED_ANIMATION_DURATION = 50L
    /**
     * Fraction of full alpha used for EditText hint colours; 0.40 * 255 truncates to 102.
     */
    private val HINT_ALPHA_PERCENT = 0.40f

    data class Appearance(
          val textColor: Int
        , val backgroundColor: Int
        , val elevation: Float
    )

    /**
     * Last applied target. New targets are compared against it so an unchanged state starts no
     * animation. It is set in init before any target can be registered.
     */
    private lateinit var appearance: Appearance

    private val textViews = ArrayList<TextView>()
    private val editTextViews = ArrayList<EditText>()
    private val backgroundViews = ArrayList<View>()
    private val elevatedViews = ArrayList<View>()
    private val roundedBackgroundDrawables = ArrayList<RoundedGradientDrawable>()
    /**
     * Running animation set, kept so the next state change can cancel it before starting another.
     */
    private var animatorSet: AnimatorSet? = null

    var disabledBackgroundColor = 0
        private set
    var disabledFocusedBackgroundColor = 0
        private set
    var focusedBackgroundColor = 0
        private set
    var pressedBackgroundColor = 0
        private set
    var unfocusedBackgroundColor = 0
        private set

    var focusedTextColor = 0
        private set
    private var pressedTextColor = 0
    var unfocusedTextColor = 0
        private set
    var disabledTextColor = 0
    private var disabledFocusedTextColor = 0

    var focusedElevation = 0f
        private set
    var unfocusedElevation = 0f
        private set

    /**
     * Each flag setter stores the new value before calling updateAppearance, so the update reads
     * it. Only a real change has an effect; assigning the same value does nothing.
     */
    var isPressed = false
        set(value) {
            val previousValue = field

            field = value

            if (value != previousValue) {
                if (value) {
                    updateAppearance(CLICKED_ANIMATION_DURATION)
                } else {
                    updateAppearance(RELEASED_ANIMATION_DURATION)
                }
            }
        }

    var isFocused = false
        set(value) {
            val previousValue = field

            field = value

            if (value != previousValue) {
                updateAppearance(ANIMATION_DURATION)
            }
        }

    var isEnabled = true
        set(value) {
            val previousValue = field

            field = value

            if (value != previousValue) {
                // While a press is held, enabling or disabling uses the short clicked duration, so
                // the change keeps pace with the press.
                updateAppearance(if (isPressed) { CLICKED_ANIMATION_DURATION } else { ANIMATION_DURATION })
            }
        }

    /**
     * Executing only matters while disabled: a disabled, executing control shows the enabled
     * focused or unfocused colours instead of the disabled ones.
     */
    var isExecuting = false
        set(value) {
            val previousValue = field

            field = value

            if (value != previousValue) {
                updateAppearance(CLICKED_ANIMATION_DURATION)
            }
        }

    init {
        val resources = context.resources

        if (!isInEditMode) {
            disabledBackgroundColor         = ContextCompat.getColor(context, R.color.tablo_button_background_disabled)
            disabledFocusedBackgroundColor  = ContextCompat.getColor(context, R.color.tablo_button_background_disabled_focused)
            focusedBackgroundColor          = ContextCompat.getColor(context, R.color.tablo_button_background_focused)
            pressedBackgroundColor          = ContextCompat.getColor(context, R.color.tablo_button_background_pressed)
            unfocusedBackgroundColor        = ContextCompat.getColor(context, R.color.tablo_button_background_normal)

            focusedTextColor                = ContextCompat.getColor(context, R.color.tablo_button_text_focused)
            pressedTextColor                = ContextCompat.getColor(context, R.color.tablo_button_text_pressed)
            unfocusedTextColor              = ContextCompat.getColor(context, R.color.tablo_button_text_normal)
            disabledTextColor               = ContextCompat.getColor(context, R.color.tablo_button_text_disabled)
            disabledFocusedTextColor        = ContextCompat.getColor(context, R.color.tablo_button_text_disabled_focused)

            // getDimension returns pixels, so these elevations can be applied to views without
            // further conversion.
            focusedElevation                = resources.getDimension(R.dimen.common_focused_elevation_delta)
            unfocusedElevation              = resources.getDimension(R.dimen.common_elevation_delta)
        } else {
            disabledBackgroundColor         = Color.parseColor("#08AAAAAA")
            disabledFocusedBackgroundColor  = Color.parseColor("#80AAAAAA")
            focusedBackgroundColor          = Color.parseColor("#FFECECEC")
            pressedBackgroundColor          = Color.parseColor("#FFCCCCCC")
            unfocusedBackgroundColor        = Color.parseColor("#0FFFFFFF")

            focusedTextColor                = Color.parseColor("#FF292929")
            pressedTextColor                = Color.parseColor("#FF1C1C1C")
            unfocusedTextColor              = Color.parseColor("#FFECECEC")
            disabledTextColor               = Color.parseColor("#33ECECEC")
            disabledFocusedTextColor        = Color.parseColor("#54ECECEC")

            focusedElevation                = UiUtils.convertDpToPixel(context, 6).toFloat()
            unfocusedElevation              = UiUtils.convertDpToPixel(context, 3).toFloat()
        }

        // The initial target is enabled and unfocused. The applyAppearance call below compares
        // this same value with itself, finds no change and starts nothing; no targets are
        // registered at this point anyway.
        appearance = Appearance(
            textColor       = unfocusedTextColor
            , backgroundColor = unfocusedBackgroundColor
            , elevation       = unfocusedElevation
        )

        applyAppearance(
            appearance
            , durationMillis = 0L
        )
    }

    /**
     * Every add method follows one pattern: store the target, then force an immediate re-apply so
     * it jumps to the current look without animating. The remove and clear methods only drop
     * references and leave the views as they are.
     */
    fun addTextView(view: TextView) {
        textViews.add(view)

        requestUpdate(
            immediate   = true
            , force     = true
        )
    }

    fun removeTextView(view: TextView) {
        textViews.remove(view)
    }

    fun clearTextViews() {
        textViews.clear()
    }

    fun addEditText(view: EditText) {
        editTextViews.add(view)

        requestUpdate(
              immediate       = true
            , force           = true
        )
    }

    fun removeEditText(view: EditText) {
        editTextViews.remove(view)
    }

    fun clearEditTexts() {
        editTextViews.clear()
    }

    fun addBackgroundView(view: View) {
        backgroundViews.add(view)

        requestUpdate(
            immediate   = true
            , force     = true
        )
    }

    fun removeBackgroundView(view: View) {
        backgroundViews.remove(view)
    }

    fun clearBackgroundViews() {
        backgroundViews.clear()
    }

    fun addElevatedView(view: View) {
        elevatedViews.add(view)

        requestUpdate(
            immediate   = true
            , force     = true
        )
    }

    fun removeElevatedView(view: View) {
        elevatedViews.remove(view)
    }

    fun clearElevatedViews() {
        elevatedViews.clear()
    }

    fun addBackgroundDrawable(drawable: RoundedGradientDrawable) {
        roundedBackgroundDrawables.add(drawable)

        requestUpdate(
            immediate   = true
            , force     = true
        )
    }

    fun removeBackgroundDrawable(drawable: RoundedGradientDrawable) {
        roundedBackgroundDrawables.remove(drawable)
    }

    fun clearBackgroundDrawables() {
        roundedBackgroundDrawables.clear()
    }

    /**
     * When enabled, focus chooses the focused or unfocused values, and pressed overrides only the
     * focused colours while the elevation stays focused. When disabled, focus and then executing
     * decide. Example: enabled, unfocused and pressed gives the plain unfocused colours, because
     * pressed is checked only inside the focused branch.
     */
    private fun updateAppearance(duration: Long) {
        var color: Int
        var textColor: Int
        var elevation: Float

        if (isEnabled) {
            if (isFocused) {
                color = this.focusedBackgroundColor
                textColor = this.focusedTextColor
                elevation = this.focusedElevation

                if (isPressed) {
                    color = this.pressedBackgroundColor
                    textColor = this.pressedTextColor
                }
            } else {
                color = this.unfocusedBackgroundColor
                textColor = this.unfocusedTextColor
                elevation = this.unfocusedElevation
            }
        } else {
            // A disabled control that has focus still takes the focused elevation, so focus keeps
            // lifting it.
            if (isFocused) {
                if (isExecuting) {
                    color = this.focusedBackgroundColor
                    textColor = this.focusedTextColor
                } else {
                    color = this.disabledFocusedBackgroundColor
                    textColor = this.disabledFocusedTextColor
                }
                elevation = this.focusedElevation
            } else {
                if (isExecuting) {
                    color = this.unfocusedBackgroundColor
                    textColor = this.unfocusedTextColor
                } else {
                    color = this.disabledBackgroundColor
                    textColor = this.disabledTextColor
                }
                elevation = this.unfocusedElevation
            }
        }

        applyAppearance(
            appearance  = Appearance(
                  textColor       = textColor
                , backgroundColor = color
                , elevation       = elevation
            )
            , durationMillis    = duration
        )
    }

    /**
     * The new target is stored before the hook runs, so later comparisons see it. Because
     * Appearance is a data class, a target with equal colours and elevation counts as no change
     * and is skipped.
     */
    private fun applyAppearance(
          appearance: Appearance
        , durationMillis: Long
    ) {
        if (appearance != this.appearance) {
            val oldAppearance = this.appearance

            this.appearance = appearance

            onApplyAppearance(
                currentAppearance   = oldAppearance
                , destAppearance    = appearance
                , durationMillis    = durationMillis
            )
        }
    }

    /**
     * currentAppearance is used only as the start colour for background views that lack a
     * ColorDrawable. Every other animator starts from the view's live value, so an interrupted
     * transition continues from where it stopped.
     */
    protected open fun onApplyAppearance(
          currentAppearance: Appearance
        , destAppearance: Appearance
        , durationMillis: Long
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            onApplyAppearancePreLollipop(appearance, durationMillis)
            return
        }

        // Cancelling leaves properties at their mid-animation values, and the new animators read
        // those as their start values.
        animatorSet?.let { it.cancel() }

        animatorSet = AnimatorSet().apply {
            val textColorAnims = textViews.map {
                ObjectAnimator.ofArgb(it, "textColor", it.currentTextColor, appearance.textColor)
                    .setDuration(durationMillis)
            }

            val editTextAnims = editTextViews.map {
                ObjectAnimator.ofArgb(it, "textColor", it.currentTextColor, appearance.textColor)
                    .setDuration(durationMillis)
            }

            // The hint colour is the text colour with its alpha replaced. Example: fully opaque
            // text becomes a hint with alpha 102.
            val hintTextAnims = editTextViews.map {
                ObjectAnimator.ofArgb(it,
                    "hintTextColor",
                    it.currentHintTextColor,
                    ColorUtils.setAlphaComponent(appearance.textColor, (HINT_ALPHA_PERCENT * 255).toInt()))
                    .setDuration(durationMillis)
            }

            // ObjectAnimator reaches hackedColor through the drawable's getter and setter by
            // property name.
            val backgroundAnims = roundedBackgroundDrawables.map {
                ObjectAnimator.ofArgb(it, "hackedColor", it.hackedColor, appearance.backgroundColor)
                    .setDuration(durationMillis)
            }

            // If the background is not a plain ColorDrawable, the animation starts from the
            // previous target's background colour.
            val backgroundViewAnims = backgroundViews.map {
                ObjectAnimator.ofArgb(it,
                    "backgroundColor",
                    (it.background as? ColorDrawable)?.color ?: currentAppearance.backgroundColor,
                    appearance.backgroundColor)
                    .setDuration(durationMillis)
            }

            val elevationAnims = elevatedViews.map {
                ObjectAnimator.ofFloat(it, "elevation", it.elevation, appearance.elevation)
                    .setDuration(durationMillis)
            }

            // All property animations run in parallel with the same duration. With nothing
            // registered, the set starts empty.
            playTogether(textColorAnims + editTextAnims + hintTextAnims + backgroundAnims + backgroundViewAnims + elevationAnims)

            start()
        }
    }

    /**
     * Sets the final values with no animation. EditTexts and elevated views are not changed on
     * this path.
     */
    protected open fun onApplyAppearancePreLollipop(appearance: Appearance, durationMillis: Long) {
        textViews.forEach {
            it.setTextColor(appearance.textColor)
        }

        backgroundViews.forEach {
            it.setBackgroundColor(appearance.backgroundColor)
        }

        roundedBackgroundDrawables.forEach {
            it.setColor(appearance.backgroundColor)
        }
    }

    /**
     * immediate gives a zero duration; otherwise the duration follows isPressed. Without force,
     * only a changed state has any effect, because updateAppearance goes through the equality
     * check. Force skips that check and is what the add methods use to bring a new target in line.
     */
    fun requestUpdate(immediate: Boolean = true, force: Boolean = false) {
        val duration: Long

        if (immediate) {
            duration = 0L
        } else {
            duration = if (isPressed) { CLICKED_ANIMATION_DURATION } else { ANIMATION_DURATION }
        }

        // Forcing re-applies the current appearance even when it has not changed
        if (force) {
            onApplyAppearance(
                currentAppearance   = appearance
                , destAppearance    = appearance
                , durationMillis    = duration
            )
        } else {
            updateAppearance(duration)
        }
    }
}
