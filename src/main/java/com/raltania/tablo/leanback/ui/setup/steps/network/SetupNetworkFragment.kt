/*
 * Shows the network step of setup: the device's current connection and a button that opens the
 * system Wi-Fi settings. The view is built in onCreateView and its button listener is set in
 * onViewCreated. SetupVM bindings exist only between onStart and onStop. Only SetupNetwork states
 * reach the view; any other SetupVM state is filtered out. Each provider network type maps to one
 * display state: Ethernet and Wi-Fi carry internet access, and cellular is shown the same as no
 * connection.
 */
package com.raltania.tablo.leanback.ui.setup.steps.network

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.LeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.network.NetworkInfoProvider
import com.raltania.tablo.viewmodel.leanback.setup.SetupVM
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

class SetupNetworkFragment : LeanbackFragment() {

    private val viewModel by TabloViewModelProviderDelegate(SetupVM::class)

    /**
     * Set in onCreateView; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var mainView: SetupNetworkView

    private var disposable: CompositeDisposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainView = SetupNetworkView(inflater.context)
        return mainView
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Starts the system Wi-Fi settings as a new activity so the user can connect there and
        // come back.
        mainView.setNetworkSettingsButtonClickListener {
            val context = view.context

            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)

            context.startActivity(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart follows onCreateView, so mainView is already assigned here.
        val context = mainView.context

        disposable = setupBindings(context)
    }

    override fun onStop() {
        super.onStop()

        // Disposing stops both the state updates and the continue binding while the fragment is
        // not visible.
        disposable?.dispose()
        disposable = null
    }

    private fun setupBindings(context: Context) = compositeDisposable {
        +bindNetworkInfo()
        +bindContinueAction()
    }

    private fun bindNetworkInfo() =
        viewModel
            .state
            .filter { it is SetupVM.State.SetupNetwork }
            .map { it as SetupVM.State.SetupNetwork }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { networkSetupState ->
                if (networkSetupState.networkInfo.isLoading) {
                    mainView.connectionInfo = SetupNetworkView.ConnectionInfo.Loading
                } else {
                    mainView.connectionInfo =
                        when (val networkInfo = networkSetupState.networkInfo.value) {
                            is NetworkInfoProvider.NetworkInfo.Ethernet -> {
                                SetupNetworkView.ConnectionInfo.Ethernet(networkInfo.hasInternetAccess)
                            }

                            is NetworkInfoProvider.NetworkInfo.Wifi -> {
                                SetupNetworkView.ConnectionInfo.Wifi(
                                    ssid = networkInfo.ssid,
                                    hasInternetAccess = networkInfo.hasInternetAccess
                                )
                            }

                            is NetworkInfoProvider.NetworkInfo.NotConnected,
                            is NetworkInfoProvider.NetworkInfo.Cellular ->
                                SetupNetworkView.ConnectionInfo.NotConnected

                        }
                }
            }

    /**
     * The view wires its continue button to setupNetworkCompleteAction; the returned binding is
     * added with the state binding and ends in onStop.
     */
    private fun bindContinueAction() =
        mainView.bindContinueAction(viewModel.setupNetworkCompleteAction)
}
