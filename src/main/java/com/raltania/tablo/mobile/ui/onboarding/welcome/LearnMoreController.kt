/*
 * Controller for the onboarding learn-more screen; each view creation builds a fresh LearnMoreView
 * from the inflater's context.
 */
package com.raltania.tablo.mobile.ui.onboarding.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raltania.tablo.mobile.ui.common.MobileController

class LearnMoreController(args: Bundle? = null) : MobileController(args) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return LearnMoreView(inflater.context)
    }

}
