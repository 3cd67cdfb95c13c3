/*
 * Frame layout for the welcome screen that inflates its layout, renders the help link text as
 * HTML, and exposes the begin-setup button to code in the same module, such as its controller.
 */
package com.raltania.tablo.mobile.ui.onboarding.welcome

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.raltania.tablo.mobile.R
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml

class WelcomeView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    // The layout is inflated before the view delegates are created.
    init {
        inflate(context, R.layout.mobile_controller_onboarding_welcome, this)
    }

    private val helpLinkView: TextView by findView(R.id.help_link)
    internal val beginSetupButton: Button by findView(R.id.begin_setup)

    /**
     * This block runs after the first init block and the property initializers, so the help link
     * view comes from the already inflated layout.
     */
    init {
        helpLinkView.setHtml(R.string.onboarding_welcome_help_link)
    }

}
