/*
 * Shows a device image, an explanation and a single button, which owns focus within the view.
 * Every constructor inflates the same layout and fills the explanation from a string resource. The
 * device image and the click action are supplied afterwards by the caller. Focus entering the view
 * goes to the button, and focusSearch returning null gives the D-pad no target outside the view.
 */
package com.raltania.tablo.leanback.ui.setup.steps.hdmiunsupported

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.RequiresApi

import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml

class HDMISetupUnsupportedView : FrameLayout {
    private val deviceImage: ImageView by findView(R.id.deviceImage)
    private val explanation: TextView by findView(R.id.explanation)
    private val button: Button by findView(R.id.button)

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.leanback_view_setup_hdmi_unsupported, this)
        explanation.setHtml(R.string.setup_hdmi_unsupported_explanation)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.leanback_view_setup_hdmi_unsupported, this)
        explanation.setHtml(R.string.setup_hdmi_unsupported_explanation)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.leanback_view_setup_hdmi_unsupported, this)
        explanation.setHtml(R.string.setup_hdmi_unsupported_explanation)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, R.layout.leanback_view_setup_hdmi_unsupported, this)
        explanation.setHtml(R.string.setup_hdmi_unsupported_explanation)
    }

    fun setDeviceImage(@DrawableRes imageRes: Int) {
        deviceImage.setImageResource(imageRes)
    }

    fun setButtonClickListener(listener: View.OnClickListener?) {
        // The button always gets a wrapper, so passing null leaves it clickable, but a click does
        // nothing.
        button.setOnClickListener { listener?.onClick(it) }
    }

    fun setButtonClickListener(listener: (() -> Unit)?) {
        // This lambda form is the one the fragment uses. The click view is dropped because the
        // callback takes no arguments.
        button.setOnClickListener { listener?.invoke() }
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Focus coming into this layout is sent straight to the button, with the same direction
        // and rectangle, so it never lands on the image or text.
        return button.requestFocus(direction, previouslyFocusedRect)
    }

    // Keeps focus from leaving this view
    override fun focusSearch(focused: View?, direction: Int): View? = null
}
