/*
 * Shows a PIN code as a horizontal row of single-character text views, one per character of a
 * string. Each constructor builds the default six-underscore row, then applies any XML digits
 * attribute, and every assignment to digits rebuilds the row.
 */
package com.raltania.tablo.leanback.ui.accountlink

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.dimension
import com.raltania.tablo.ui.setTextSizePx

class PinCodeView : LinearLayout {
  constructor(context: Context) : super(context) {
    orientation = HORIZONTAL
    digits = DEFAULT_DIGITS
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    orientation = HORIZONTAL

    digits = DEFAULT_DIGITS

    // Runs after the default row exists, so a digits attribute makes the row be built a second
    // time.
    applyXmlAttributes(context, attrs)
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    orientation = HORIZONTAL
    digits = DEFAULT_DIGITS

    applyXmlAttributes(context, attrs)
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
      : super(context, attrs, defStyleAttr, defStyleRes) {
    orientation = HORIZONTAL

    digits = DEFAULT_DIGITS

    applyXmlAttributes(context, attrs)
  }

  /**
   * Null falls back to the six-underscore default, and each assignment rebuilds the child views
   * from the value.
   */
  var digits: String? = null
    set(value) {
      updateDigits(value ?: DEFAULT_DIGITS)
    }

  private fun applyXmlAttributes(context: Context, attrs: AttributeSet) {
    with(context.obtainStyledAttributes(attrs, R.styleable.PinCodeView, 0, 0)) {
      try {
        // A missing attribute yields null and keeps the default row.
        getString(R.styleable.PinCodeView_digits)?.let {
          digits = it
        }
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        // The TypedArray is recycled even when reading it throws.
        this.recycle()
      }
    }
  }

  /**
   * Clearing the children first makes repeated calls replace the row rather than append to it; for
   * example "12" gives two views showing 1 and 2, and an empty string leaves none.
   */
  private fun updateDigits(digits: String) {
    digits.toCharArray().also {
      removeAllViews()

      for (digit in it) {
        createDigitView().also {
          it.text = digit.toString()
          addView(it)
        }
      }
    }
  }

  private val digitWidthPx: Float by dimension(DIGIT_WIDTH_RES_ID)
  private val digitSpacingPx: Float by dimension(DIGIT_SPACING_RES_ID)

  private fun createDigitView(): TextView {
    return AppCompatTextView(context).apply {
      typeface = ResourcesCompat.getFont(context, DIGIT_FONT_RES_ID)
      setTextSizePx(DIGIT_TEXT_SIZE_RES_ID)
      textAlignment = View.TEXT_ALIGNMENT_CENTER

      // Width comes from a dimension resource truncated to whole pixels, and every digit,
      // including the last, gets the spacing as its end margin.
      layoutParams = LayoutParams(digitWidthPx.toInt(), WRAP_CONTENT).apply {
        marginEnd = digitSpacingPx.toInt()
      }
    }
  }

  companion object {
    private const val DEFAULT_DIGITS = "______"

    // DimensionRes
    private val DIGIT_WIDTH_RES_ID = R.dimen.account_linking_pin_code_digit_width
    private val DIGIT_SPACING_RES_ID = R.dimen.account_linking_pin_code_digit_spacing
    private val DIGIT_TEXT_SIZE_RES_ID = R.dimen.account_linking_pin_code_digit_font_size

    // FontRes
    private val DIGIT_FONT_RES_ID = R.font.bentonsans_medium
  }
}
