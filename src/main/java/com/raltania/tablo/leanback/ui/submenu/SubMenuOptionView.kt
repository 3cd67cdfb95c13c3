/*
 * A focusable, checkable option view that forwards clicks to a listener along with its bound
 * SubMenuOption, and selects itself automatically once focus rests on it. Gaining focus schedules
 * a silent self-click after 500 ms, losing focus cancels it, and pressing right clicks at once
 * with sound. While focused or checked, the view scales to 1.2x and switches its text to the
 * focused font. Subclasses supply the text views that get styled and render the option in
 * onApplyOption, which runs after the text color is set. Attaching installs the text style and the
 * focus listener; detaching removes the binding, the listener and any pending click.
 */
package com.raltania.tablo.leanback.ui.submenu

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.FontRes
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import com.raltania.common.CancellableRunnable
import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction1
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function

abstract class SubMenuOptionView : FrameLayout, Checkable {
    /**
     * Merged into the drawable state while checked, so state-list drawables can show a checked
     * look.
     */
    private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)

    private val FOCUS_ANIMATION_DURATION = 150L
    private val FOCUS_ANIMATION_SCALE = 1.2f
    /**
     * Time in milliseconds that focus must stay on the view before the deferred self-click fires.
     */
    private val DEFERRED_CLICK_INTERVAL = 500L

    /**
     * Holds the subscription from bindAction; there is at most one, and unbindAction disposes and
     * clears it.
     */
    private var disposable: Disposable? = null
    /**
     * The pending deferred self-click, or null; it is cancelled on focus loss, on detach, and
     * before any immediate click.
     */
    private var delayedClick: CancellableRunnable? = null

    private var checked: Boolean = false
    private var onSubMenuOptionClickedListener: OnSubMenuOptionClickedListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    init {
        isFocusable = true
        isClickable = true
        // Nothing happens unless both an option and a listener are set.
        setOnClickListener {
            subMenuOption?.let {
                onSubMenuOptionClickedListener?.onOptionClicked(it)
            }
        }
    }

    interface OnSubMenuOptionClickedListener {
        fun onOptionClicked(option: SubMenuOption)
    }

    /**
     * These text views receive the style, color and font changes made in this class; the list is
     * re-queried on every call.
     */
    protected abstract fun getStyleableTextViews(): List<TextView>
    abstract fun onApplyOption(option: SubMenuOption)

    protected fun applyTextStyle() {
        getStyleableTextViews().forEach { textView ->
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.maxLines = 1
            textView.ellipsize = TextUtils.TruncateAt.END
            textView.setLines(1)
            textView.setSingleLine(true)
            textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                textView.resources.getDimension(R.dimen.common_font_size_section)
            )
            textView.typeface = ResourcesCompat.getFont(textView.context, normalFontResId())
        }
    }

    @FontRes
    private fun normalFontResId(): Int { return R.font.common_body_font }

    @FontRes
    private fun focusedFontResId(): Int { return R.font.bentonsans_medium }

    fun setOnSubMenuOptionClickedListener(onSubMenuOptionClickedListener: OnSubMenuOptionClickedListener) {
        this.onSubMenuOptionClickedListener = onSubMenuOptionClickedListener
    }

    var subMenuOption: SubMenuOption? = null
        set(value) {
            field = value
            value?.let(this@SubMenuOptionView::applyOption)
        }

    /**
     * The disabled color changes only the appearance; clicks on such an option are still forwarded
     * to the listener.
     */
    private fun applyOption(subMenuOption: SubMenuOption) {
        applyTextColor(
            if (subMenuOption.appearsDisabled) context.colorCompat(R.color.tablo_button_text_disabled)
            else context.colorCompat(R.color.tablo_button_text_normal)
        )
        onApplyOption(subMenuOption)
    }

    private fun applyTextColor(@ColorInt color: Int) {
        getStyleableTextViews().forEach { textView -> textView.setTextColor(color) }
    }

    private fun applyTextFont(@FontRes fontResId: Int) {
        getStyleableTextViews().forEach { textView ->
            textView.typeface = ResourcesCompat.getFont(textView.context, fontResId)
        }
    }

    /**
     * Bind this view to the specified action.
     *
     * This view should be _unbound_ when cleaning up.
     *
     * @param action The action to execute when this object is clicked or enter is pressed.
     * @param execute The function used to execute the action.
     */
    fun bindAction(
        action: VMAction1<SubMenuOption, Void>,
        execute: Function<VMAction1<SubMenuOption, Void>, Disposable>
    ): Disposable {
        // Disposes any earlier binding first, so repeated binding never leaves two active
        // subscriptions.
        unbindAction()
        return VMActions.bindClick(action, this, execute).also { disposable = it }
    }

    /**
     * Destroys current subscriptions attached to this view.
     */
    fun unbindAction() {
        disposable?.dispose()
        disposable = null
    }

    private fun startDelayedClick(delayMilliseconds: Long) {
        // Cancels the previous runnable before replacing it, so at most one deferred click is
        // pending.
        delayedClick?.cancel()
        delayedClick = object : CancellableRunnable() {
            override fun onRun() {
                click()
            }
        }
        postDelayed(delayedClick, delayMilliseconds)
    }

    private fun cancelDelayedClick() {
        delayedClick?.cancel()
        delayedClick = null
    }

    //##############################################################################################
    // View Overrides
    //##############################################################################################

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyTextStyle()
        // The listener is installed on each attach, and every focus gain restarts the 500 ms
        // timer, so passing focus quickly across options cancels each one's click before it fires.
        onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                cancelDelayedClick() // Reset already running clicks by a focus event in progress
                startDelayedClick(DEFERRED_CLICK_INTERVAL)
            } else {
                cancelDelayedClick()
            }
        }
    }

    /**
     * Clears the binding, the listener and the pending click, so no deferred click runs on a
     * detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unbindAction()
        onFocusChangeListener = null
        cancelDelayedClick()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Updates at once, then repeats the update with a layout request on a later main-thread
        // pass, after the current focus event has been handled.
        updateFocusAppearance()
        post {
            requestLayout()
            updateFocusAppearance()
        }
    }

    override fun focusSearch(direction: Int): View {
        // Capture the user deciding to move "out" of the section
        // and play the click before the move occurs
        if (direction == View.FOCUS_RIGHT) {
            // Cancels the pending timer so the option is not clicked a second time after this
            // immediate click.
            cancelDelayedClick()
            click(playSounds = true)
        }
        return super.focusSearch(direction)
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Reserves one extra slot so the checked state can be merged without overflowing the
        // array.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    //##############################################################################################
    // Checkable
    //##############################################################################################

    override fun setChecked(checked: Boolean) {
        // Returns early when the state is unchanged, which avoids redundant drawable refreshes and
        // restarted scale animations.
        if (this.checked == checked) return
        this.checked = checked
        refreshDrawableState()
        updateFocusAppearance()
    }

    fun setChecked(checked: Boolean, commitDelayedClick: Boolean) {
        setChecked(checked)
        // Clicks silently and at once only when the view ends up checked; passing false for
        // checked commits nothing.
        if (isChecked && commitDelayedClick) {
            cancelDelayedClick()
            click(playSounds = false)
        }
    }

    /**
     * performClick also plays the click sound and sends accessibility events, while callOnClick
     * only invokes the click listener.
     */
    private fun click(playSounds: Boolean = false) {
        if (playSounds) {
            performClick()
        } else {
            callOnClick()
        }
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun toggle() {
        isChecked = !isChecked
    }

    //##############################################################################################
    // Animation
    //##############################################################################################

    /**
     * Updates the appearance of the sub menu options view.
     * Scales the view up and uses the focused font if it has focus or is checked.
     * Scales back down and uses the normal font otherwise.
     */
    private fun updateFocusAppearance() {
        // Attached views animate toward the target scale over 150 ms, while detached views are set
        // to the target scale directly.
        if (ViewCompat.isAttachedToWindow(this)) {
            updateFocusAppearanceAnimated()
        } else {
            updateFocusAppearanceImmediate()
        }
    }

    private fun updateFocusAppearanceImmediate() {
        // A checked option stays enlarged with the focused font even without focus; for example, a
        // checked, unfocused option is shown at scale 1.2.
        if (hasFocus() || isChecked) {
            scaleX = FOCUS_ANIMATION_SCALE
            scaleY = FOCUS_ANIMATION_SCALE
            applyTextFont(focusedFontResId())
        } else {
            scaleX = 1.0f
            scaleY = 1.0f
            applyTextFont(normalFontResId())
        }
    }

    private fun updateFocusAppearanceAnimated() {
        if (hasFocus() || isChecked) {
            // The font switches immediately, while only the scale animates.
            applyTextFont(focusedFontResId())
            animate()
                .scaleX(FOCUS_ANIMATION_SCALE)
                .scaleY(FOCUS_ANIMATION_SCALE)
                .setDuration(FOCUS_ANIMATION_DURATION)
                .start()
        } else {
            applyTextFont(normalFontResId())
            animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(FOCUS_ANIMATION_DURATION)
                .start()
        }
    }
}
