/*
 * Frame layout whose key dispatch first offers each event to an optional delegate; normal dispatch
 * to children runs only when there is no delegate or the delegate returns false.
 */
package com.raltania.tablo.ui

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout
import com.raltania.tablo.ui.common.DispatchKeyDelegate

/**
 * Our main view. Lets a [DispatchKeyDelegate] intercept key events.
 */
class MainView : FrameLayout {
    var dispatchKeyDelegate: DispatchKeyDelegate? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A true from the delegate marks the event handled and short-circuits, so super is never
        // called.
        return dispatchKeyDelegate?.dispatchKeyEvent(event) == true || super.dispatchKeyEvent(event)
    }
}
