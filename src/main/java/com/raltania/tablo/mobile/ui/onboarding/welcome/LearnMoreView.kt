/*
 * Frame layout whose only content is the onboarding learn-more layout, inflated into itself when
 * constructed.
 */
package com.raltania.tablo.mobile.ui.onboarding.welcome

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.raltania.tablo.mobile.R

class LearnMoreView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    init {
        // Passing this as the root attaches the inflated children directly to this frame.
        inflate(context, R.layout.mobile_controller_onboarding_learn_more, this)
    }

}
