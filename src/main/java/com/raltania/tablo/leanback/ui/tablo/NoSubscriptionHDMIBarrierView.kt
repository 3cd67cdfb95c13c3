/*
 * Builds the barrier view by inflating its layout, rendering an HTML explanation string and
 * exposing one action button, whose clicks can be bound to a view model action. Focus requests and
 * focus searches go through a helper that is given only that button as a target.
 */
package com.raltania.tablo.leanback.ui.tablo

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
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0
import io.reactivex.rxjava3.disposables.Disposable

class NoSubscriptionHDMIBarrierView : FrameLayout {

    /**
     * Constructor bodies run after the init block and the property initializers, so the layout is
     * already inflated when explanation is filled in.
     */
    constructor(context: Context) : super(context) {
        explanation.setHtml(R.string.no_subscription_hdmi_barrier_explanation)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        explanation.setHtml(R.string.no_subscription_hdmi_barrier_explanation)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        explanation.setHtml(R.string.no_subscription_hdmi_barrier_explanation)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        explanation.setHtml(R.string.no_subscription_hdmi_barrier_explanation)
    }

    // Inflated before the view lookups and the focus helper below are set up.
    init {
        View.inflate(context, R.layout.leanback_fragment_no_subscription_hdmi_barrier, this)
    }

    private val explanation: TextView by findView(R.id.explanation)
    private val button: StyledActionButton by findView(R.id.button)

    /**
     * Receives a lambda rather than a list, so the button is looked up only when the helper calls
     * it.
     */
    private val focusHelper = ChildFocusHelper(this) { listOf(button) }

    fun bindButtonAction0(action: VMAction0<Void>): Disposable =
        VMActions.bindClick(action, button, defaultExecutor())

    /**
     * Tries the helper first and falls back to the default FrameLayout behaviour only when the
     * helper returns false.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?) =
        focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect) || super.onRequestFocusInDescendants(
            direction,
            previouslyFocusedRect
        )

    /**
     * Delegates entirely to the helper with no fallback to super, so every focus move from inside
     * this view follows what the helper returns.
     */
    override fun focusSearch(focused: View, direction: Int): View? =
        focusHelper.focusSearch(focused, direction)

}
