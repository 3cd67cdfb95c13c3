/*
 * Provides a button that also acts as a Checkable. When checked it shows a check icon at its end
 * edge, and when not checked it shows a right chevron. The starting state can come from the
 * checked XML attribute. Every later change goes through setChecked, which redraws the icon only
 * when the value really changes, so until the state first changes this class sets no end icon.
 */
package com.raltania.tablo.leanback.ui.common.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledButton

class StyledCheckButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : StyledButton(context, attrs, defStyle), Checkable {

    companion object {
        private val CHEVRON_DRAWABLE_ID = R.drawable.ic_keyboard_arrow_right_white_24dp
        private val CHECK_DRAWABLE_ID = R.drawable.ic_check_white_24dp
    }

    private var _checked: Boolean = false

    init {
        if (attrs != null) {
            applyAttributes(context, attrs)
        }

        setTextAlignment(TEXT_ALIGNMENT_VIEW_START)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.StyledCheckButton, 0 ,0)
        try {
            (0 until ta.indexCount).forEach { i ->
                val attrIndex = ta.getIndex(i)
                when(attrIndex) {
                    // Only the checked attribute is expected here; any other index in this
                    // styleable throws, which aborts construction of the view.
                    R.styleable.StyledCheckButton_checked -> setChecked(ta.getBoolean(attrIndex, false))
                    else -> throw IllegalStateException("Received unknown StyledCheckButton: $attrIndex")
                }
            }
        } finally {
            // Runs even when the loop throws, so the TypedArray is always released.
            ta.recycle()
        }
    }

    override fun toggle() {
        // Goes through setChecked rather than writing the field, so the icon follows the new
        // state.
        isChecked = !_checked
    }

    override fun setChecked(checked: Boolean) {
        // Skipping equal values keeps repeated calls from reloading the drawable.
        if (checked == _checked) {
            return
        }

        _checked = checked
        updateIconState()
    }

    override fun isChecked(): Boolean = _checked

    private fun updateIconState() {
        if (_checked) {
            setIcon(CHECK_DRAWABLE_ID)
        } else {
            setIcon(CHEVRON_DRAWABLE_ID)
        }
    }

    private fun setIcon(@DrawableRes iconId: Int?) {
        val iconDrawable = iconId?.let { ContextCompat.getDrawable(context, it) }
        // The icon goes in the relative end slot, so it sits on the left in right-to-left layouts.
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, iconDrawable, null)
        // The padding is 10 raw pixels, not dp.
        compoundDrawablePadding = 10
    }

}
