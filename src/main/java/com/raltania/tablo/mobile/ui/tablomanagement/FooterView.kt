package com.raltania.tablo.mobile.ui.tablomanagement

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.raltania.tablo.mobile.R
import com.raltania.tablo.ui.findView

/**
 * The footer row of the recorder list: one line of (styled) text.
 */
class FooterView : FrameLayout {

  /**
   * Declared before the text view lookup, so the layout is inflated first, whichever constructor
   * is used.
   */
  init {
    inflate(context, R.layout.mobile_view_tablo_management_list_footer, this)
  }

  private val footerTextView by findView<TextView>(R.id.footer)

  /**
   * Reads and writes the text view directly; null clears the text.
   */
  var footerText: CharSequence?
    get() = footerTextView.text
    set(value) {
      footerTextView.text = value
    }

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
}
