/*
 * Shows a loading screen inside the bar frame: the message travels in the argument bundle and,
 * once the view exists, goes to a LoadingController that becomes the frame's content.
 */
package com.raltania.tablo.mobile.ui.tablo

import android.os.Bundle
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.LoadingController
import com.raltania.tablo.mobile.ui.common.TabloBarFrameController

class TabloLoadingController(args: Bundle? = null) : TabloBarFrameController(args) {

  constructor(message: String) : this(Bundle().apply {
    putString(KEY_LOADING_MESSAGE, message)
  })

  override fun onViewCreated(view: View) {
    super.onViewCreated(view)

    // If the bundle holds no message, orEmpty passes an empty string on.
    setContentController(LoadingController(
        args.getString(KEY_LOADING_MESSAGE).orEmpty()
    ) as Controller, false)
  }

  companion object {

    const val KEY_LOADING_MESSAGE = "com.raltania.tablo.mobile.ui.tablo.TabloLoadingController.KEY_LOADING_MESSAGE"
  }
}
