/*
 * A frame layout that inflates the antenna setup layout and exposes its one button. Clicks on that
 * button can be bound to a view model action. Incoming focus requests and every focus search are
 * directed to the button.
 */
package com.raltania.tablo.leanback.ui.setup.steps.antenna

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledActionButton
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0
import io.reactivex.rxjava3.disposables.Disposable

class SetupAntennaView : FrameLayout {

    /**
     * JvmOverloads generates the shorter constructor forms, including the context-plus-attributes
     * form used when inflating from XML.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0)
            : super(context, attrs, defStyleAttr, defStyleRes)

    // The layout is inflated before the button lookup is set up.
    init {
        FrameLayout.inflate(context, R.layout.leanback_view_setup_antenna, this)
    }

    private val button: StyledActionButton by findView(R.id.button)

    /**
     * The returned Disposable is what removes the click binding, so callers must keep it and
     * dispose it.
     */
    fun bindButtonAction0(action: VMAction0<Void>): Disposable =
        VMActions.bindClick(action, button, defaultExecutor())

    /**
     * Focus that enters this view is passed straight to the button.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return button.requestFocus(direction, previouslyFocusedRect)
    }

    // Focus always stays on the single button.
    override fun focusSearch(focused: View?, direction: Int): View? {
        return button
    }
}
