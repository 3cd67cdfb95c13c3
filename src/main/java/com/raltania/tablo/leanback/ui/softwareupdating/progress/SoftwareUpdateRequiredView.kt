/*
 * Inflates the required-update layout into itself and exposes an HTML description plus a
 * start-update button bound to a view-model action. Focus search and descendant focus requests go
 * through a vertical ChildFocusHelper that prefers the start button and follows the window's
 * attach and detach. After attaching, the view requests focus on a short delay. Key events go
 * first to an optional delegate and then to normal dispatch.
 */
package com.raltania.tablo.leanback.ui.softwareupdating.progress

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledActionButton
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.postDelayed
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable

/**
 * Every shorter constructor funnels into this one, filling missing arguments with null or 0.
 */
class SoftwareUpdateRequiredView(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    init {
        // Inflating into this makes the view the layout's parent, so the findView lookups below
        // search its children for the description and button.
        inflate(context, R.layout.leanback_fragment_software_update_required, this)
    }

    internal val descriptionView: TextView by findView(R.id.description)
    /**
     * Reading returns the displayed plain text, so any markup passed to the setter does not come
     * back.
     */
    var description: String
        get() = descriptionView.text.toString()
        set(value) {
            descriptionView.setHtml(value)
        }

    internal val startUpdateButton: StyledActionButton by findView(R.id.startUpdate)

    /**
     * The caller owns the returned Disposable and must dispose it to unbind the click.
     */
    fun bindStartUpdateAction(action: VMAction0<Void>): Disposable =
        VMActions.bindClick(action, startUpdateButton, defaultExecutor())

    /**
     * Created lazily on first use, which is normally attach.
     */
    private val focusHelper by lazy {
        ChildFocusHelper(this, ChildFocusHelper.Delegate { listOf(descriptionView) }).apply {
            orientation = ChildFocusHelper.Orientation.VERTICAL
            setPreferredInitialFocusView(startUpdateButton)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        focusHelper.onAttachedToWindow()

        // Posting with a 1 ms delay defers requestFocus until after the current attach pass, when
        // the helper can route focus to the preferred start button.
        postDelayed(1) {
            requestFocus()
        }
    }

    override fun onDetachedFromWindow() {
        // The helper is detached before super, the reverse of the attach order.
        focusHelper.onDetachedFromWindow()
        super.onDetachedFromWindow()
    }

    override fun focusSearch(focused: View?, direction: Int): View? =
        focusHelper.focusSearch(focused, direction)

    /**
     * If the helper handles the request, that result stands; otherwise the default FrameLayout
     * descendant focus handling applies.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean =
        if (focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            true
        } else {
            super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
        }

    /**
     * Returning true consumes the key event, while null or false leaves it to normal dispatch.
     */
    var dispatchKeyDelegate: ((KeyEvent) -> Boolean)? = null

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if(dispatchKeyDelegate?.invoke(event) == true) {
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }
}
