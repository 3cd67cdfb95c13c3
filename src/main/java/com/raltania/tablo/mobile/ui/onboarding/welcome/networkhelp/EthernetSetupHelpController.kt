package com.raltania.tablo.mobile.ui.onboarding.welcome.networkhelp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.RouterTransaction
import com.raltania.tablo.mobile.databinding.MobileControllerOnboardingEthernetSetupHelpBinding
import com.raltania.tablo.mobile.ui.common.MobileController
import com.raltania.tablo.mobile.ui.onboarding.welcome.LearnMoreController

/**
 * Onboarding help for a recorder connected by Ethernet cable; the search for it goes on meanwhile.
 */
class EthernetSetupHelpController(args: Bundle? = null) : MobileController(args) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // Not attached here: the router adds the returned root to the container itself.
        val binding = MobileControllerOnboardingEthernetSetupHelpBinding.inflate(inflater, container, false)
        binding.helpLink.setOnClickListener {
            // Pushed on top, so going back returns to this help screen.
            router.pushController(RouterTransaction.with(LearnMoreController()))
        }
        return binding.root
    }
}
