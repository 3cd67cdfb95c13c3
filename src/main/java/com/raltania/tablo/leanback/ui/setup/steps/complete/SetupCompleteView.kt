/*
 * Inflates the setup-complete layout into a FrameLayout and exposes a device image and one button.
 * Focus handling is routed to that button, so focus requests and focus searches made through this
 * view land on it.
 */
package com.raltania.tablo.leanback.ui.setup.steps.complete

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.action.VMAction0
import io.reactivex.rxjava3.disposables.Disposable

class SetupCompleteView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * The layout is attached here so that the deviceImage and button children exist before any of
     * the methods below read them.
     */
    init {
        View.inflate(context, R.layout.leanback_view_setup_complete, this)
    }

    private val deviceImage: ImageView by findView(R.id.deviceImage)
    private val button: Button by findView(R.id.button)

    fun setDeviceImage(imageRes: Int) {
        deviceImage.setImageResource(imageRes)
    }

    /**
     * The returned Disposable holds the click binding, and the fragment collects it alongside its
     * other bindings.
     */
    fun bindButtonAction0(action: VMAction0<Void>): Disposable {
        return VMActions.bindClick(action, button, defaultExecutor())
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return button.requestFocus(direction, previouslyFocusedRect)
    }

    /**
     * Returns button for every direction and every focused view, so moving focus from inside this
     * view never picks a different target.
     */
    override fun focusSearch(focused: View?, direction: Int): View {
        return button
    }

}
