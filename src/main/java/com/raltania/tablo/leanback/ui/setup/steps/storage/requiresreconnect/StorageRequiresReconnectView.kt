/*
 * Displays a fixed HTML explanation and a single skip button for the reconnect step, and pins
 * keyboard and D-pad focus to that button. The two init blocks run in declaration order, so the
 * layout is inflated before the explanation text is set. Click handling is bound from outside
 * through bindSkipButtonAction0.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage.requiresreconnect

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable

/**
 * Storage disk was removed, re-attach is needed.
 */
class StorageRequiresReconnectView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    // Inflated before the view lookups below are set up.
    init {
        inflate(context, R.layout.leanback_view_setup_storage_requires_reconnect, this)
    }

    //region Views

    private val explanation: TextView by findView(R.id.explanation)

    private val buttonSkipFormat: Button by findView(R.id.buttonSkip)

    //endregion

    init {
        // This runs once, at construction. The text comes from a string resource with no
        // arguments, so unlike the format view it never changes later.
        explanation.setHtml(R.string.setup_storage_requires_reconnect_explanation)
    }

    fun bindSkipButtonAction0(action: VMAction0<Void>): Disposable =
        VMActions.bindClick(action, buttonSkipFormat, defaultExecutor())

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Focus entering this view goes straight to the button. Only if the button refuses focus
        // does the default search over descendants run.
        if (buttonSkipFormat.requestFocus(direction, previouslyFocusedRect)) {
            return true
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // Any direction from any focused view resolves to the button, so directional navigation
        // that starts here does not leave it.
        return buttonSkipFormat
    }
}
