/*
 * Shows a loading screen whose message comes from the arguments Bundle and falls back to the
 * common loading string.
 */
package com.raltania.tablo.mobile.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.raltania.tablo.mobile.R
import com.raltania.tablo.ui.setHtml

open class LoadingController : MobileController {
  constructor(args: Bundle? = null) : super(args)
  /**
   * Puts the message into a Bundle under KEY_LOADING_MESSAGE so it is carried in the controller's
   * args.
   */
  constructor(
    message: String
  ) :
    this(Bundle().apply {
      putString(KEY_LOADING_MESSAGE, message)
    })

  protected val messageView by findView<TextView>(R.id.message)

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
    return inflater.inflate(R.layout.mobile_controller_loading, container, false)
  }

  override fun onViewCreated(view: View) {
    super.onViewCreated(view)

    val defaultMessage = view.resources.getString(R.string.common_loading)

    // Bundle.getString returns the default when the key is missing or maps to null, for example
    // when the Bundle-less constructor was used.
    messageView.setHtml(args.getString(KEY_LOADING_MESSAGE, defaultMessage))
  }

  companion object {
    const val KEY_LOADING_MESSAGE = "com.raltania.tablo.mobile.ui.common.KEY_LOADING_MESSAGE"
  }
}
