/*
 * Shows a setup step whose content area follows the view model's state stream: a loading screen,
 * the channel scan, or an error screen with a recovery action. On start it subscribes to state on
 * the main thread and then calls load. On stop it removes the key listener, disposes every
 * subscription and calls unload. An error screen's recovery binding goes into the same composite,
 * so it is released together with the state subscription.
 */
package com.raltania.tablo.leanback.ui.setup.steps

import android.content.Context
import androidx.fragment.app.Fragment
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.channelscan.ChannelScanFragmentLeanback
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.setup.steps.SetupChannelsVM
import com.zhuinden.simplestack.Backstack
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject

@ViewModelScope(scopes = [SetupChannelsVM::class])
class SetupChannelsFragment : ContentFragmentLeanback() {

    @Inject lateinit var backstack: Backstack

    private var disposable: CompositeDisposable? = null

    private val viewModel: SetupChannelsVM by TabloViewModelProviderDelegate(SetupChannelsVM::class)

    override fun onStart() {
        super.onStart()
        // The view must exist by onStart because the error title is read through its context, so a
        // missing view fails fast here.
        val context = view?.context ?: throw IllegalStateException("No context in onStart!")
        // The subscription is made before load is called, so state changes caused by load are
        // observed.
        disposable = setupBindings(context)
        viewModel.load()
    }

    override fun onStop() {
        super.onStop()
        view?.setOnKeyListener(null)
        // After disposal the field is set to null, so a state arriving late adds its recovery
        // binding to nothing instead of to a disposed set.
        disposable?.dispose()
        disposable = null
        viewModel.unload()
    }

    private fun setupBindings(context: Context): CompositeDisposable = compositeDisposable {
        +bindViewState(context)
    }

    /**
     * Each emitted state is delivered on the main thread, because handing a fragment to
     * contentEndpoint changes the UI.
     */
    private fun bindViewState(context: Context): Disposable =
        viewModel.state
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { state ->
                contentEndpoint.accept(fragmentForState(context, state))
            }

    /**
     * A new fragment is created for each emission, and the Loading and Complete states both map to
     * the loading screen.
     */
    private fun fragmentForState(context: Context, state: SetupChannelsVM.State): Fragment =
        when (state) {
            is SetupChannelsVM.State.Loading -> LoadingFragmentLeanback.create()
            is SetupChannelsVM.State.ChannelSetup -> ChannelScanFragmentLeanback.create(true)
            is SetupChannelsVM.State.Complete -> LoadingFragmentLeanback.create()
            is SetupChannelsVM.State.Error -> {
                val errorTitle = context.getString(R.string.common_recovery_title)
                val errorFragment = ErrorFragment.create(
                    state.error,
                    viewModel::class.java.simpleName,
                    errorTitle
                )

                // Tying the retry action to the fragment's composite means onStop also unbinds it;
                // if no composite exists the binding is not kept.
                disposable?.add(errorFragment.bindRecoverAction0(viewModel.reloadAction))
                errorFragment
            }
        }
}
