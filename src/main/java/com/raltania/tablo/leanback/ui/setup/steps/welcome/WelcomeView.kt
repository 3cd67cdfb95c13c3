/*
 * A frame layout for the setup welcome step. It inflates its own layout, exposes a setter for the
 * device image and a click binding for its single button, and overrides focus handling so focus
 * lands on that button and cannot leave by directional search.
 */
package com.raltania.tablo.leanback.ui.setup.steps.welcome

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledActionButton
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable

class WelcomeView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        // This runs before the deviceImage and button properties, which come later in declaration
        // order, so the layout's children are in place before those lookups are set up.
        inflate(context, R.layout.leanback_view_setup_welcome, this)
    }

    private val deviceImage by findView<ImageView>(R.id.deviceImage)
    private val button by findView<StyledActionButton>(R.id.button)

    fun setDeviceImage(imageRes: Int) = deviceImage.setImageResource(imageRes)

    /**
     * The returned Disposable ends the click binding. The caller owns it; the welcome fragment
     * adds it to its composite.
     */
    fun bindButtonAction0(action: VMAction0<Void>): Disposable = VMActions.bindClick(action, button, defaultExecutor())

    /**
     * Focus entering this view always goes to the button, whichever child would otherwise take it.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return button.requestFocus(direction, previouslyFocusedRect)
    }

    /**
     * Returning null means no target is found in any direction, so directional navigation from
     * inside stays within this view.
     */
    override fun focusSearch(focused: View?, direction: Int): View? = null
}
