/*
 * Inflates the list-actions layout into this frame and exposes its rescan and Wi-Fi setup buttons
 * as optional callbacks. Setting either listener property installs a click handler on the matching
 * button, so a click calls whatever function was last set.
 */
package com.raltania.tablo.mobile.ui.tablomanagement

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import com.raltania.tablo.mobile.R
import com.raltania.tablo.ui.findView

class ActionsView : FrameLayout {

  // Inflated before the view finders below are created.
  init {
    inflate(context, R.layout.mobile_view_tablo_management_list_actions, this)
  }

  private val rescanButton by findView<Button>(R.id.rescan_button)
  private val wifiSetupButton by findView<Button>(R.id.wifi_setup_button)

  var onRescanClickListener: (() -> Unit)? = null
    set(value) {
      field = value
      // Each assignment replaces the button's handler, and setting null leaves a handler that does
      // nothing instead of removing it.
      rescanButton.setOnClickListener { value?.invoke() }
    }

  var onWifiSetupClickListener: (() -> Unit)? = null
    set(value) {
      field = value
      wifiSetupButton.setOnClickListener { value?.invoke() }
    }

  /**
   * Whichever constructor runs, the init block inflates the layout.
   */
  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
}
