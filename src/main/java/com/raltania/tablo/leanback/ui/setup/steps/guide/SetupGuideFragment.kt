/*
 * Shows the guide-download setup step. The fragment builds a SetupGuideView, calls load on the
 * SetupGuideVM in onStart and unload in onStop, and renders every state the view model emits, on
 * the main thread. While the state is Downloading, the device image, progress and estimated time
 * remaining are pushed into the view, and Complete leaves the view unchanged. The ViewModelScope
 * annotation names SetupGuideVM as this fragment's scope.
 */
package com.raltania.tablo.leanback.ui.setup.steps.guide

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.tablo.TabloDeviceImage
import com.raltania.tablo.viewmodel.leanback.setup.steps.SetupGuideVM
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

@ViewModelScope(scopes = [SetupGuideVM::class])
class SetupGuideFragment : ReactiveLeanbackFragment() {

    private val viewModel: SetupGuideVM by TabloViewModelProviderDelegate(SetupGuideVM::class)
    private lateinit var mainView: SetupGuideView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainView = SetupGuideView(inflater.context)
        return mainView
    }

    /**
     * load runs on every start and unload on every stop, so the two stay paired however many times
     * the fragment is started and stopped.
     */
    override fun onStart() {
        super.onStart()
        viewModel.load()
    }

    override fun onStop() {
        super.onStop()
        viewModel.unload()
    }

    override fun onSetupBindings(context: Context) = compositeDisposable {
        +bindViewState()
    }

    /**
     * Delivery moves to the main thread before configureViewForState, because that method writes
     * view properties.
     */
    private fun bindViewState() = viewModel.state
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { state ->
                configureViewForState(state)
            }

    private fun configureViewForState(state: SetupGuideVM.State) {
        when (state) {
            is SetupGuideVM.State.Downloading -> {
                mainView.setDeviceImage(TabloDeviceImage.imageResourceForTablo(state.tabloType))
                // Progress and remaining milliseconds are passed through as the view model reports
                // them, with no scaling or formatting here.
                mainView.progress = state.progress
                mainView.estimatedTimeRemainingMs = state.estimatedTimeRemainingMs
            }
            SetupGuideVM.State.Complete -> {
                // Nothing to do here
            }
        }
    }

}
