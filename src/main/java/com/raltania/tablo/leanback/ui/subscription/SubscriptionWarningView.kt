/*
 * Shows a warning row with an icon and an HTML-formatted text label, both inflated from a layout
 * into this frame. Callers set the text through setLabel or reach the icon and label views
 * directly from within the module.
 */
package com.raltania.tablo.leanback.ui.subscription

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.setHtml

class SubscriptionWarningView : FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    // Inflated before the view lookups below are set up.
    init {
        View.inflate(context, R.layout.leanback_view_subscription_item_warning, this)
    }


    internal val icon: ImageView by findView(R.id.warning_icon)
    internal val label: TextView by findView(R.id.warning_text)


    /**
     * Sends the string through setHtml, so any markup in it is rendered rather than shown as raw
     * text.
     */
    fun setLabel(text: String) {
        label.setHtml(text)
    }
}
