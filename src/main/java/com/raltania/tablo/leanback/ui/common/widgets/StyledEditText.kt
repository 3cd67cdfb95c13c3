/*
 * Builds a single-line, centered text field with a rounded transparent background whose focus,
 * enabled and elevation look is driven by a FocusAppearanceCoordinator. Each constructor sets the
 * background and outline, then runs setupViewInteractions, which registers the view with the
 * coordinator and wires the text and editor-action listeners. Gaining focus opens the soft
 * keyboard. The Done action or a matching key event hides it and reports onConfirm, and Back while
 * the keyboard is flagged visible hides it and reports onDismiss.
 */
package com.raltania.tablo.leanback.ui.common.widgets

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.res.ResourcesCompat
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.FocusAppearanceCoordinator
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.ui.common.RoundedGradientDrawable
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.dpToPx
import com.raltania.tablo.ui.extensions.isBack
import com.raltania.tablo.ui.extensions.isClick
import timber.log.Timber

class StyledEditText: AppCompatEditText {

    constructor(context: Context) : super(context) {
        // Reading backgroundDrawable here creates the lazy drawable, and on API 21 and up the
        // BACKGROUND outline provider shapes the outline from its rounded corners.
        background = backgroundDrawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        setupViewInteractions()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        background = backgroundDrawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        setupViewInteractions()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        background = backgroundDrawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }
        setupViewInteractions()
    }

    /**
     * Callbacks run on each text change, on confirm with the current text, and on Back while the
     * keyboard is flagged visible.
     */
    interface Listener {
        fun onTextChanged(text: CharSequence)
        fun onConfirm(text: CharSequence)

        fun onDismiss()
    }

    private val backgroundDrawable: RoundedGradientDrawable by lazy {
        RoundedGradientDrawable().apply {
            cornerRadius = this@StyledEditText.resources.getDimension(R.dimen.common_button_corner_radius)
            setColor(context.colorCompat(R.color.transparent))
        }
    }

    private val appearanceCoordinator by lazy { FocusAppearanceCoordinator(context, this.isInEditMode) }

    var listener: Listener? = null

    /**
     * Set only by showSoftKeyboard and hideSoftKeyboard, so it records this view's last request,
     * not whether the input method actually shows a keyboard.
     */
    private var _isKeyboardVisible = false
    /**
     * The soft keyboard state.
     */
    val isKeyboardVisible by alias(::_isKeyboardVisible)

    private fun setupViewInteractions() {
        appearanceCoordinator.addEditText(this)
        appearanceCoordinator.addElevatedView(this)
        appearanceCoordinator.addBackgroundDrawable(backgroundDrawable)
        appearanceCoordinator.requestUpdate(true, true)

        val paddingPx = context.dpToPx(8)
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx)

        isFocusable = true
        isFocusableInTouchMode = true
        textAlignment = View.TEXT_ALIGNMENT_CENTER
        typeface = ResourcesCompat.getFont(context, R.font.common_body_font)
        // Done as the IME action plus single-line mode sends the keyboard's action key to the
        // editor-action listener instead of inserting a newline.
        imeOptions = EditorInfo.IME_ACTION_DONE
        isSingleLine = true

        addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                listener?.onTextChanged(s)
            }
        })
        // Captured by the lambda below, so it persists across editor actions for the life of this
        // view.
        var lastEditorEventTime = 0L
        setOnEditorActionListener {_, actionId, event ->
            val curEventTime = System.currentTimeMillis() - lastEditorEventTime
            lastEditorEventTime = System.currentTimeMillis()
            // Actions less than 200 ms apart are consumed with no effect, and the timestamp is
            // still refreshed. So after a first action at time T, further actions at T+150 ms and
            // T+300 ms are both swallowed, because each is only 150 ms after the one before.
            if (curEventTime < 200) {
                return@setOnEditorActionListener true
            }

            var handled = false
            val isDone = (actionId == EditorInfo.IME_ACTION_DONE)
            Timber.d("actionId = $actionId, event = $event")
            // IME_NULL is checked first, so it reopens the keyboard even when the event would also
            // pass isClick(0).
            if (actionId == EditorInfo.IME_NULL) {
                showSoftKeyboard()
                handled = true
            } else if ((event != null && event.isClick(0)) || isDone) {
                hideSoftKeyboard()
                listener?.onConfirm(text.toString())
                handled = true
            }
            // Returning false for other actions leaves them to the default editor handling.
            handled
        }
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        when {
            event?.isBack(0) == true -> {
                // Read before hideSoftKeyboard, which clears the flag.
                val wasKeyboardVisible = _isKeyboardVisible
                hideSoftKeyboard()
                if (wasKeyboardVisible) {
                    listener?.onDismiss()

                    // Keyboard is visible so we should steal this back press
                    return true
                }
            }
        }

        // Reached when the key is not Back or the keyboard was not flagged visible, so the press
        // goes on normally.
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        appearanceCoordinator.isFocused = focused

        // Losing focus does not hide the keyboard.
        if (focused) {
            showSoftKeyboard()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        // The view itself is enabled or disabled, and its appearance follows.
        super.setEnabled(enabled)
        appearanceCoordinator.isEnabled = enabled
    }

    private fun showSoftKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, 0)
        _isKeyboardVisible = true
    }

    private fun hideSoftKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(this.windowToken, 0)
        _isKeyboardVisible = false
    }

}
