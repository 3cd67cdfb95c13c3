/*
 * A FrameController whose layout is the mobile_controller_tablo_bar_frame resource, with all other
 * behaviour taken from FrameController.
 */
package com.raltania.tablo.mobile.ui.common

import android.os.Bundle
import androidx.annotation.LayoutRes
import com.raltania.tablo.mobile.R

open class TabloBarFrameController : FrameController {
  constructor(args: Bundle? = null) : super(args)

  @LayoutRes protected override fun getLayoutResourceId(): Int =
    R.layout.mobile_controller_tablo_bar_frame
}
