/*
 * Drives the onboarding welcome screen: the controller builds a WelcomeView, wires its begin-setup
 * button to a dialog that offers Ethernet or Wi-Fi help, and pushes the matching help controller
 * onto the router. The view model is loaded once the view has been created and unloaded when the
 * view is destroyed, so load and unload pair with each view lifecycle. Both help screens share one
 * router tag, and any tagged screen is popped before the new one is pushed.
 */
package com.raltania.tablo.mobile.ui.onboarding.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.ui.common.MobileController
import com.raltania.tablo.mobile.ui.onboarding.welcome.networkhelp.EthernetSetupHelpController
import com.raltania.tablo.mobile.ui.onboarding.welcome.networkhelp.WifiSetupHelpController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.leanback.onboarding.WelcomeVM

@VMScope(WelcomeVM::class)
class WelcomeController(args: Bundle? = null) : MobileController(args) {

    private val viewModel by TabloVMProviderDelegate(WelcomeVM::class)
    /**
     * Nullable, so the run block in onViewCreated is skipped when it yields null.
     */
    private val welcomeView: WelcomeView? by controllerView()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return WelcomeView(inflater.context)
    }

    override fun onViewCreated(v: View) {
        super.onViewCreated(v)

        welcomeView?.run {
            beginSetupButton.setOnClickListener {
                MaterialAlertDialogBuilder(context)
                    .setTitle(context.getString(R.string.onboarding_welcome_begin_dialog_title))
                    .setItems(arrayOf<CharSequence>(
                        context.getString(R.string.onboarding_welcome_begin_dialog_item_ethernet),
                        context.getString(R.string.onboarding_welcome_begin_dialog_item_wifi)
                    )) { _, i ->
                        when (i) {
                            // The index follows the order of the items array: 0 is the Ethernet
                            // item and 1 is the Wi-Fi item.
                            0 -> showEthernetSetupHelp()
                            1 -> showWifiSetupHelp()
                            else -> throw IllegalArgumentException("Unknown option selected: $i")
                        }
                    }
                    .show()
            }
        }

        // Called after the click listener is set up, and balanced by unload in onDestroyView.
        viewModel.load()
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        viewModel.unload()
    }

    private fun showEthernetSetupHelp() {
        pushNetworkHelpController(EthernetSetupHelpController())
    }

    private fun showWifiSetupHelp() {
        pushNetworkHelpController(WifiSetupHelpController())
    }

    // Replaces any network help screen that is already on the stack.
    private fun pushNetworkHelpController(controller: Controller) {
        // Popping first keeps repeated picks from stacking help screens; choosing Wi-Fi while
        // Ethernet help is tagged swaps one for the other.
        router.getControllerWithTag(NETWORK_SETUP_HELP_TAG)?.let { router.popController(it) }
        router.pushController(RouterTransaction.with(controller).tag(NETWORK_SETUP_HELP_TAG))
    }

    companion object {
        /**
         * Shared by both help controllers, so each can find and replace the other.
         */
        private const val NETWORK_SETUP_HELP_TAG = "WelcomeController.NETWORK_SETUP_HELP_TAG"
    }

}
