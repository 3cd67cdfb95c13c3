package com.raltania.tablo.leanback.ui.player.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.raltania.tablo.leanback.R

/**
 * The player's settings row; it holds the commercial skip toggle, which the controller shows only
 * for recordings.
 */
class ConfigurationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val commercialSkipToggle = SwitchCompat(context).apply {
        text = "Skip commercials automatically"
        setTextColor(ContextCompat.getColor(context, R.color.tablo_text_light))
        isFocusable = true
    }

    init {
        orientation = HORIZONTAL
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        val padding = (resources.displayMetrics.density * 16).toInt()
        setPadding(padding, padding, padding, padding)
        addView(commercialSkipToggle)
    }

    fun getCommercialSkipToggle(): View = commercialSkipToggle
}
