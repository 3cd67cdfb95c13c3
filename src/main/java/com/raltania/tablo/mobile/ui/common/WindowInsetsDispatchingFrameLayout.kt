/*
 * A FrameLayout that, while fitsSystemWindows is on, receives window insets through its own
 * listener and passes them to each child that also fits system windows. Every constructor and
 * every change to fitsSystemWindows reruns setupForInsets, which installs or removes the listener.
 * Insets equal to the last ones seen are ignored, so children are updated and layout is requested
 * only when the insets change.
 */
package com.raltania.tablo.mobile.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.core.util.ObjectsCompat
import androidx.core.view.ViewCompat

open class WindowInsetsDispatchingFrameLayout : FrameLayout {
  constructor(context: Context) : super(context) {
    setupForInsets()
  }

  constructor(context: Context, attrs: AttributeSet?) :
    super(context, attrs) {
    setupForInsets()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    super(context, attrs, defStyleAttr) {
    setupForInsets()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
    super(context, attrs, defStyleAttr, defStyleRes) {
    setupForInsets()
  }

  /**
   * Created once and reused, so toggling fitsSystemWindows registers the same listener object
   * again.
   */
  private var mApplyWindowInsetsListener: View.OnApplyWindowInsetsListener? = null
  private var lastInsets: WindowInsets? = null

  /**
   * Compares the incoming insets with the last ones seen. On a change it stores them, hands them
   * to the children and requests layout. Equal insets are returned as they are.
   */
  fun setWindowInsets(insets: WindowInsets): WindowInsets {
    var newInsets = insets
    if (!ObjectsCompat.equals(lastInsets, insets)) {
      lastInsets = newInsets
      newInsets = dispatchApplyWindowInsetsToBehaviors(newInsets)
      requestLayout()
    }
    return newInsets
  }

  override fun setFitsSystemWindows(fitSystemWindows: Boolean) {
    super.setFitsSystemWindows(fitSystemWindows)
    setupForInsets()
  }

  protected fun setupForInsets() {
    // If we're set to handle insets then we want to receive the insets
    if (ViewCompat.getFitsSystemWindows(this)) {
      if (mApplyWindowInsetsListener == null) {
        mApplyWindowInsetsListener = object : View.OnApplyWindowInsetsListener {
          override fun onApplyWindowInsets(
            v: View, insets: WindowInsets
          ): WindowInsets {
            return setWindowInsets(insets)
          }
        }
      }
      setOnApplyWindowInsetsListener(mApplyWindowInsetsListener)

      // We're set to handle insets but this will ensure that we'll be given them
      systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    } else {
      // We're not set to handle insets
      setOnApplyWindowInsetsListener(null)
    }
  }

  protected open fun dispatchApplyWindowInsetsToBehaviors(insets: WindowInsets): WindowInsets {
    // Consumed insets carry nothing to hand on, so the children are skipped.
    if (insets.isConsumed) {
      return insets
    }

    val childCount = childCount
    for (i in 0 until childCount) {
      val child = getChildAt(i)
      // Children that do not fit system windows get nothing, and each fitting child gets the same
      // insets. The insets are returned as received, whatever the children do with them.
      if (child.fitsSystemWindows) {
        child.onApplyWindowInsets(insets)
      }
    }
    return insets
  }

}
