package com.raltania.tablo.mobile.ui.onboarding.welcome.networkhelp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.bluelinelabs.conductor.RouterTransaction
import com.raltania.tablo.mobile.databinding.MobileControllerOnboardingWifiSetupHelpBinding
import com.raltania.tablo.mobile.ui.common.MobileController
import com.raltania.tablo.mobile.ui.onboarding.welcome.LearnMoreController

/**
 * Onboarding help for a recorder that joins the network over Wi-Fi.
 */
class WifiSetupHelpController(args: Bundle? = null) : MobileController(args) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // Not attached here: the router adds the returned root to the container itself.
        val binding = MobileControllerOnboardingWifiSetupHelpBinding.inflate(inflater, container, false)
        // Wi-Fi setup itself is not part of this app yet: the same notice as the recorder list's
        // Wi-Fi setup button.
        binding.beginWifiSetup.setOnClickListener {
            Toast.makeText(it.context, "Launch WiFi Setup!", Toast.LENGTH_SHORT).show()
        }
        binding.helpLink.setOnClickListener {
            // The same learn-more screen as the Ethernet help, pushed on top so that going back
            // returns here.
            router.pushController(RouterTransaction.with(LearnMoreController()))
        }
        return binding.root
    }
}
