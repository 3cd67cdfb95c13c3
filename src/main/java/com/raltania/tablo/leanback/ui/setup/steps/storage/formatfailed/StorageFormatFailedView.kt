/*
 * Layout for the format-failed screen: it inflates its layout, fills the explanation text as HTML,
 * and exposes the skip button only through bindSkipButtonAction0. Focus is pinned to that button,
 * both when focus enters the view and for every focus search.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage.formatfailed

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

class StorageFormatFailedView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        // This init block is declared before the findView properties and the second init, so the
        // layout exists before the explanation text is set.
        inflate(context, R.layout.leanback_view_setup_storage_format_failed, this)
    }

    private val explanation: TextView by findView(R.id.explanation)
    private val buttonSkipFormat: Button by findView(R.id.buttonSkip)

    init {
        explanation.setHtml(R.string.setup_storage_format_failed_explanation)
    }

    fun bindSkipButtonAction0(action: VMAction0<Void>): Disposable {
        return VMActions.bindClick(action, buttonSkipFormat, defaultExecutor())
    }

    // MARK: - Focus

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Focus entering the view goes to the skip button first; the default search runs only if
        // that button refuses focus.
        if (buttonSkipFormat.requestFocus(direction, previouslyFocusedRect)) {
            return true
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    /**
     * Returns the skip button for every direction and source view, so directional moves from
     * within this view land on it.
     */
    override fun focusSearch(focused: View?, direction: Int): View? = buttonSkipFormat
}
