/*
 * Shows Locast account status on a TV settings screen: an HTML-formatted status line, a fixed
 * error message, an explanation text and a sign-out button. The first init block inflates the
 * layout; the second init block then fills the explanation and default error text. A lazily built
 * ChildFocusHelper owns focus. It is hooked into attach, detach, focus search and initial focus
 * requests, and its candidate list holds only the sign-out button. Callers wire the button to a
 * view-model action through bindSignOutAction and must dispose the returned Disposable.
 */
package com.raltania.tablo.leanback.ui.settings.locast.status

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledActionButton
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.ui.extensions.fromHtml
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0
import io.reactivex.rxjava3.disposables.Disposable

class LocastStatusView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * The setter converts HTML with fromHtml. The getter reads the TextView's converted text back,
     * so it may not equal the string that was set.
     */
    var status: String
        get() = statusView.text.toString()
        set(value) {
            statusView.text = value.fromHtml()
        }

    var statusError: String
        get() = statusErrorView.text.toString()
        set(value) {
            statusErrorView.text = value.fromHtml()
        }

    /**
     * Init blocks run in declaration order, so this inflation happens before the second init block
     * reads any child view.
     */
    init {
        inflate(context, R.layout.leanback_fragment_locast_status, this)
    }

    private val statusView by findView<TextView>(R.id.status)
    private val statusErrorView by findView<TextView>(R.id.status_error)
    internal val signOutButton by findView<StyledActionButton>(R.id.sign_out_button)
    private val explanationView by findView<TextView>(R.id.locast_explanation)

    /**
     * Built on first use, normally in onAttachedToWindow. The supplier lambda is re-evaluated by
     * the helper, and the sign-out button is both the only focus candidate and the preferred first
     * focus.
     */
    private val focusHelper by lazy {
        ChildFocusHelper(this, {
            listOf(signOutButton)
        }).apply {
            orientation = ChildFocusHelper.Orientation.VERTICAL
            setPreferredInitialFocusView(signOutButton)
        }
    }

    init {
        explanationView.setHtml(R.string.configure_locast_status_explanation)

        // Sets a default error message at construction. Callers can replace it through the
        // statusError setter.
        statusError =
            "The Locast service is currently unreachable.<br/>Locast channels may not function properly."
    }

    /**
     * Clicks on the sign-out button invoke the action until the returned Disposable is disposed.
     */
    fun bindSignOutAction(action: VMAction0<Void>): Disposable {
        return VMActions.bindClickAction0(action, signOutButton)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        focusHelper.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        focusHelper.onDetachedFromWindow()
        super.onDetachedFromWindow()
    }

    /**
     * Whatever the helper returns, including null, is passed back unchanged, with no fallback to
     * FrameLayout's own search.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        val focused = focusHelper.focusSearch(focused, direction)
        return focused
    }


    /**
     * The helper gets the first chance to place focus. FrameLayout's default handling runs only
     * when the helper returns false.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return if (focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            true
        } else {
            super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
        }
    }
}
