/*
 * Shows the setup step for a storage disk that must be formatted: it inflates its layout, renders
 * an HTML explanation that names the drive, and exposes a skip button and a continue button. The
 * bind methods attach view-model actions to the button clicks through VMActions and return the
 * Disposable for that binding. Focus handling goes through a ChildFocusHelper, which treats the
 * two buttons as a horizontal row and prefers continue first; the attach, detach, descendant-focus
 * and focus-search callbacks all forward to it.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage.requiresformat

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledActionButton
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.ui.setHtml
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable

/**
 * Storage disk must be formatted screen view.
 */
class StorageRequiresFormatView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    // Inflated before the view lookups below are set up.
    init {
        inflate(context, R.layout.leanback_view_setup_storage_requires_format, this)
    }

    //region Views

    private val explanation: TextView by findView(R.id.explanation)

    internal val buttonSkipFormat: Button by findView(R.id.buttonSkip)

    internal val buttonContinue: StyledActionButton by findView(R.id.buttonEnable)

    //endregion

    var hardDriveName: String = ""
        set(value) {
            // The initial empty value never runs this setter, so the explanation keeps its layout
            // text until the first assignment.
            field = value
            // Each assignment formats the string resource with the name and renders the result as
            // HTML, replacing the previous text.
            explanation.setHtml(context.getString(
                R.string.setup_storage_requires_format_explanation,
                value
            ))
        }

    fun bindSkipButtonAction0(action: VMAction0<Void>): Disposable =
        VMActions.bindClick(action, buttonSkipFormat, defaultExecutor())

    fun bindContinueButtonAction0(action: VMAction0<Void>): Disposable =
        VMActions.bindClick(action, buttonContinue, defaultExecutor())

    /**
     * Because it is lazy, the helper is built on its first use from a focus or attach callback,
     * after init has inflated the buttons it lists.
     */
    private val focusHelper: ChildFocusHelper by lazy {
        ChildFocusHelper(this, ChildFocusHelper.Delegate { listOf(buttonSkipFormat, buttonContinue) })
            .apply {
                orientation = ChildFocusHelper.Orientation.HORIZONTAL
                setPreferredInitialFocusView(buttonContinue)
            }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The helper is attached after the framework has attached the view, and in
        // onDetachedFromWindow it is detached before super, so its lifetime sits inside the view's
        // attached period.
        focusHelper.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        focusHelper.onDetachedFromWindow()
        super.onDetachedFromWindow()
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // If the helper places focus, the default descendant search is skipped; otherwise
        // FrameLayout's normal search runs as a fallback.
        if (focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // The parent's focusSearch is never consulted, so every directional move that starts here
        // is resolved by the helper.
        return focusHelper.focusSearch(focused, direction)
    }
}
