/*
 * Builds the software-upgrade step screen from a layout resource, with a device picture and a
 * single action button. It offers a setter for the picture and a way to bind the button's clicks
 * to a view-model action. It also overrides focus handling so that D-pad navigation stays on that
 * button.
 */
package com.raltania.tablo.leanback.ui.setup.steps.swupgrade

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.StyledActionButton
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0

import io.reactivex.rxjava3.disposables.Disposable

class SetupSoftwareUpgradeView : FrameLayout {

    init {
        // This init block sits above the view properties so that the layout's children are
        // attached before those delegates are created, since Kotlin runs initializers in
        // declaration order.
        inflate(context, R.layout.leanback_view_setup_software_upgrade, this)
    }

    private val deviceImage by findView<ImageView>(R.id.deviceImage)
    private val button by findView<StyledActionButton>(R.id.button)


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )


    fun setDeviceImage(imageRes: Int) {
        deviceImage.setImageResource(imageRes)
    }

    fun bindButtonAction0(action: VMAction0<Void>): Disposable {
        // The caller owns the returned Disposable and must dispose it to detach the click binding.
        return VMActions.bindClick(action, button, defaultExecutor())
    }


    // Incoming focus always goes to the button.
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // The result reports whether the button accepted focus, so a button that cannot take focus
        // makes the whole request fail.
        return button.requestFocus(direction, previouslyFocusedRect)
    }

    // Focus never leaves this view.
    override fun focusSearch(focused: View?, direction: Int): View? {
        // Returning null tells the framework that no next view exists in any direction, so D-pad
        // moves leave focus where it is.
        return null
    }
}
