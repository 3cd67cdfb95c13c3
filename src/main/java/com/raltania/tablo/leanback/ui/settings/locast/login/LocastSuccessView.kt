/*
 * Shows the screen that follows a successful Locast login. It is a FrameLayout that inflates its
 * layout, fills in an HTML-formatted explanation, and offers a channel-scan button and a dismiss
 * button. Callers wire each button to a view-model action through the bind methods. Focus is
 * routed through a ChildFocusHelper, which runs while the view is attached.
 */
package com.raltania.tablo.leanback.ui.settings.locast.login

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.RequiresApi

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledActionButton
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable

class LocastSuccessView : FrameLayout {

  // region Views

  private val channelScanButton by findView<StyledActionButton>(R.id.channel_scan)
  private val dismissButton by findView<StyledActionButton>(R.id.dismiss)
  private val explanationView by findView<TextView>(R.id.success_explanation)

  // endregion

  // region Child Focusable Views Helper

  private val focusHelper: ChildFocusHelper by lazy {
    // Only the two buttons take part in the moves the helper handles; the explanation text is left
    // out.
    ChildFocusHelper(this, ChildFocusHelper.Delegate {
      listOf(channelScanButton, dismissButton)
    }).apply {
      setOrientation(ChildFocusHelper.Orientation.VERTICAL)
      // With a vertical layout and channel scan preferred, focus entering this view lands on the
      // scan button first.
      setPreferredInitialFocusView(channelScanButton)
    }
  }

  // endregion

  // region Inflation/Construction

  constructor(context: Context) : super(context) {
    // Inflating must come before explanationView is read, because that TextView lives in the
    // inflated layout. All four constructors repeat these same two steps.
    FrameLayout.inflate(context, R.layout.leanback_fragment_locast_login_success, this)

    // Configure text views from string resources (for html formatting)
    explanationView.setHtml(R.string.locast_login_success_explanation)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    FrameLayout.inflate(context, R.layout.leanback_fragment_locast_login_success, this)

    // Configure text views from string resources (for html formatting)
    explanationView.setHtml(R.string.locast_login_success_explanation)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    FrameLayout.inflate(context, R.layout.leanback_fragment_locast_login_success, this)

    // Configure text views from string resources (for html formatting)
    explanationView.setHtml(R.string.locast_login_success_explanation)
  }

  /**
   * Only the four-argument super constructor needs API 21, so only this overload carries the
   * annotation.
   */
  @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
    FrameLayout.inflate(context, R.layout.leanback_fragment_locast_login_success, this)

    // Configure text views from string resources (for html formatting)
    explanationView.setHtml(R.string.locast_login_success_explanation)
  }

  // endregion

  fun bindChannelScanAction(action: VMAction0<Void>): Disposable {
    // Disposing the returned handle ends the click binding for this button.
    return VMActions.bindClickAction0(action, channelScanButton)
  }

  fun bindDismissAction(action: VMAction0<Void>): Disposable {
    return VMActions.bindClickAction0(action, dismissButton)
  }

  // region Android View Overrides

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    // The helper starts only after super has attached the view. At detach it stops before super
    // runs, the reverse order.
    focusHelper.onAttachedToWindow()
  }

  override fun onDetachedFromWindow() {
    focusHelper.onDetachedFromWindow()

    super.onDetachedFromWindow()
  }

  /**
   * The helper alone answers focus search, with no fallback to the FrameLayout default.
   */
  override fun focusSearch(focused: View?, direction: Int): View? {
    return focusHelper.focusSearch(focused, direction)
  }

  override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
    // The helper gets the first try at placing focus. The normal descendant search runs only when
    // it returns false.
    return focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)
      || super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
  }

  // endregion
}
