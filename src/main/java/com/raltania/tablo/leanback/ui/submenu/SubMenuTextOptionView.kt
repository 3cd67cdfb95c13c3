package com.raltania.tablo.leanback.ui.submenu

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption

/**
 * Sub-menu entry showing the option's label on one line; the inflatable option layouts use it for
 * plain, channel and rating options alike.
 */
class SubMenuTextOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SubMenuOptionView(context, attrs) {

    private val labelView = TextView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }

    init {
        applyTextStyle()
    }

    override fun getStyleableTextViews(): List<TextView> = listOf(labelView)

    override fun onApplyOption(option: SubMenuOption) {
        labelView.text = option.label.getLocalizedString(context)
    }
}
