/*
 * A FrameLayout for the storage-ready step that inflates its layout, lets a caller bind a click
 * action to its continue button, and keeps focus on that button. The init block runs after
 * whichever constructor's super call. The button, id buttonEnable, is resolved through the
 * findView delegate from the inflated content.
 */
package com.raltania.tablo.leanback.ui.setup.steps.storage.ready

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable

class StorageReadyView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    // The layout is inflated before the button finder below is created.
    init {
        inflate(context, R.layout.leanback_view_setup_storage_ready, this)
    }

    private val buttonContinue by findView<Button>(R.id.buttonEnable)

    /**
     * VMActions.bindClick ties the action to clicks on the button, using the default executor;
     * disposing the returned Disposable ends the binding.
     */
    fun bindContinueButtonAction0(action: VMAction0<Void>): Disposable =
            VMActions.bindClick(action, buttonContinue, defaultExecutor())

    /**
     * Focus entering this view goes to the continue button first; the normal descendant search
     * runs only if the button refuses focus.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return if (buttonContinue.requestFocus(direction, previouslyFocusedRect))
            true
        else
            super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
    }

    /**
     * Every focus search from inside returns the continue button, whatever the direction, so D-pad
     * moves stay on it.
     */
    override fun focusSearch(focused: View?, direction: Int): View {
        return buttonContinue
    }
}
