/*
 * Shows the welcome step of setup. onCreateView builds a WelcomeView, and onSetupBindings later
 * gathers two subscriptions into one CompositeDisposable. The first watches the setup view model's
 * state and shows the device image for the reported device type. The second wires the view's
 * button to the view model's welcome-complete action. mainView is lateinit, so onCreateView must
 * run before onSetupBindings.
 */
package com.raltania.tablo.leanback.ui.setup.steps.welcome

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.tablo.TabloDeviceImage
import com.raltania.tablo.viewmodel.leanback.setup.SetupVM

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

class WelcomeFragment : ReactiveLeanbackFragment() {

    private val viewModel by TabloViewModelProviderDelegate(SetupVM::class)

    private lateinit var mainView: WelcomeView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Kept in a field so the later bindings reach this same view. Reading it before this line
        // throws UninitializedPropertyAccessException.
        mainView = WelcomeView(inflater.context)
        return mainView
    }

    override fun onSetupBindings(context: Context): CompositeDisposable = compositeDisposable {
        +bindDeviceImage()
        +mainView.bindButtonAction0(viewModel.welcomeCompleteAction)
    }

    /**
     * States other than Welcome are dropped rather than treated as errors, so the cast after the
     * filter cannot fail. Results are moved to the main thread because setDeviceImage touches the
     * view.
     */
    private fun bindDeviceImage(): Disposable = viewModel.state
        .filter { it is SetupVM.State.Welcome }
        .map { it as SetupVM.State.Welcome }
        .observeOn(AndroidSchedulers.mainThread())
        .safeSubscribe {
            mainView.setDeviceImage(TabloDeviceImage.imageResourceForTablo(it.tabloType))
        }
}
