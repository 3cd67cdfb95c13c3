/*
 * Drives the setup flow by swapping a single content area to match each state emitted by SetupVM.
 * Bindings are created in onStart and disposed in onStop, where the view model is also unloaded,
 * so states are observed only while the fragment is started. Each distinct state maps to one step
 * fragment, which is pushed into contentEndpoint. When the channels step is reached, the enclosing
 * TabloFragmentLeanback is asked to lock its state once it reaches SetupIncomplete, and the first
 * MarkedComplete state releases that lock. Child fragments added through the group-parent hooks go
 * into the popover container with fade animations.
 */
package com.raltania.tablo.leanback.ui.setup

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.kotlin.extensions.findParentFragmentWithType
import com.raltania.tablo.leanback.ui.navigation.keys.groups.GroupParentFragment
import com.raltania.tablo.leanback.ui.setup.steps.SetupChannelsFragment
import com.raltania.tablo.leanback.ui.setup.steps.antenna.SetupAntennaFragment
import com.raltania.tablo.leanback.ui.setup.steps.complete.SetupCompleteFragment
import com.raltania.tablo.leanback.ui.setup.steps.guide.SetupGuideFragment
import com.raltania.tablo.leanback.ui.setup.steps.hdmiunsupported.HDMISetupNotSupportedFragment
import com.raltania.tablo.leanback.ui.setup.steps.location.SetupLocationFragment
import com.raltania.tablo.leanback.ui.setup.steps.network.SetupNetworkFragment
import com.raltania.tablo.leanback.ui.setup.steps.storage.SetupStorageFragment
import com.raltania.tablo.leanback.ui.setup.steps.swupgrade.SetupSoftwareUpgradeFragment
import com.raltania.tablo.leanback.ui.setup.steps.welcome.WelcomeFragment
import com.raltania.tablo.leanback.ui.tablo.TabloFragmentLeanback
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.setup.SetupVM
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

@ViewModelScope(scopes = [SetupVM::class])
class SetupFragment : ContentFragmentLeanback(), GroupParentFragment {

    private val viewModel: SetupVM by TabloViewModelProviderDelegate(SetupVM::class)

    private var disposable: Disposable? = null

    init {
        contentOverwriteBehaviour = OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE
    }

    override fun onStart() {
        super.onStart()

        // Bindings are rebuilt on every start, and the stored disposable is what lets onStop
        // cancel them.
        disposable = setupBindings()
        view?.requestFocus(View.FOCUS_DOWN)
    }

    override fun onStop() {
        super.onStop()
        // Nulling the field after disposing means the next onStart begins with a fresh
        // subscription set.
        disposable?.dispose()
        disposable = null

        // This pairs with the viewModel.load() call made inside setupBindings on start.
        viewModel.unload()
    }

    /**
     * Both state subscriptions are added before load, so states emitted as a result of loading
     * reach them.
     */
    private fun setupBindings() = compositeDisposable {
        +bindViewState()
        +bindReleaseLockWhenSetupComplete()

        +viewModel.load()
    }

    /**
     * distinctUntilChanged drops a state equal to the previous one, so an identical re-emission
     * does not push a new fragment for the same step.
     */
    private fun bindViewState(): Disposable = viewModel.state
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { state ->
                //Special case, inform tablo state how to handle states
                if (state is SetupVM.State.SetupChannels) {
                    // If no TabloFragmentLeanback ancestor exists, the lock request is skipped,
                    // but the step fragment is still shown.
                    findParentFragmentWithType<TabloFragmentLeanback>()
                            ?.lockTabloStateOnceReached(TabloViewModel.State.SetupIncomplete::class.java)
                }

                contentEndpoint.accept(fragmentForState(state))
            }

    /**
     * Every call builds a new fragment instance, and MarkedComplete shows a loading screen instead
     * of a setup step.
     */
    private fun fragmentForState(state: SetupVM.State): Fragment = when (state) {
        is SetupVM.State.HDMISetupNotSupported -> HDMISetupNotSupportedFragment()
        is SetupVM.State.Welcome -> WelcomeFragment()
        is SetupVM.State.SetupNetwork -> SetupNetworkFragment()
        is SetupVM.State.SoftwareUpdate -> SetupSoftwareUpgradeFragment()
        is SetupVM.State.SetupAntenna -> SetupAntennaFragment()
        is SetupVM.State.SetupLocation -> SetupLocationFragment()
        is SetupVM.State.SetupStorage -> SetupStorageFragment()
        is SetupVM.State.SetupChannels -> SetupChannelsFragment()
        is SetupVM.State.SetupGuide -> SetupGuideFragment()
        is SetupVM.State.Complete -> SetupCompleteFragment()
        is SetupVM.State.MarkedComplete -> LoadingFragmentLeanback.create()
    }

    /**
     * The filter runs before the cast, so the map never sees another state type, and take(1) makes
     * the unlock happen at most once per binding.
     */
    private fun bindReleaseLockWhenSetupComplete(): Disposable = viewModel.state
            .filter { it is SetupVM.State.MarkedComplete }
            .map { it as SetupVM.State.MarkedComplete }
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                // A missing TabloFragmentLeanback ancestor makes this a no-op.
                findParentFragmentWithType<TabloFragmentLeanback>()
                        //Unlock the tablo state
                        ?.unlockTabloState()
            }

    //Region GroupParentFragment
    override fun getContainerIdForChildFragment(fragment: Fragment): Int = R.id.tabloPopoverContainer

    override fun onAddChildFragment(transaction: FragmentTransaction, child: Fragment) {
        // Children get the fade-in and fade-out animators when they are added.
        transaction.setCustomAnimations(
                R.animator.ui_content_fade_in,
                R.animator.ui_content_fade_out)
    }

    override fun onRemoveChildFragment(transaction: FragmentTransaction, child: Fragment) {
        // Removal uses the same animator pair as adding, so children fade the same way in both
        // directions.
        transaction.setCustomAnimations(
                R.animator.ui_content_fade_in,
                R.animator.ui_content_fade_out)
    }
    //End Region
}
