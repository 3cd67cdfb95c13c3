/*
 * Shows the software update flow for a Tablo by turning each SoftwareUpdateVM state into a child
 * fragment, while a separate binding watches the same state stream to lock or unlock the Tablo
 * state held by the parent TabloFragmentLeanback. onSetupBindings starts the lock binding, and
 * onCreateFragment picks a loading, progress or error fragment for each state. The error
 * fragment's recover action reloads the view model and its cancel action unlocks the Tablo state;
 * both bindings go into the inherited disposable and are skipped when that is null.
 */
package com.raltania.tablo.leanback.ui.softwareupdating.progress

import android.content.Context

import androidx.fragment.app.Fragment

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.kotlin.extensions.findParentFragmentWithType
import com.raltania.tablo.leanback.ui.tablo.TabloFragmentLeanback
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.leanback.softwareupdating.SoftwareUpdateVM
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable

import timber.log.Timber

@ViewModelScope(scopes = [SoftwareUpdateVM::class])
class SoftwareUpdateProgressFragment : StatefulContentFragment<SoftwareUpdateVM.State>() {

    /**
     * The ViewModelScope annotation on the class names the same SoftwareUpdateVM class that this
     * delegate resolves.
     */
    override val viewModel: SoftwareUpdateVM by TabloViewModelProviderDelegate(SoftwareUpdateVM::class)

    override fun onSetupBindings(context: Context): Disposable = compositeDisposable {
        +bindReleaseTabloStateLock()
    }

    // Keeps the Tablo state locked while the device reboots and releases it once the user confirms completion
    private fun bindReleaseTabloStateLock(): Disposable = viewModel.state
        .observeOn(AndroidSchedulers.mainThread())
        .safeSubscribe { state ->
            val tabloFragment = findParentFragmentWithType<TabloFragmentLeanback>()
            // With no TabloFragmentLeanback ancestor, every state change is ignored.
            if (tabloFragment != null) {
                // A plain UpdateComplete with userMarkedComplete false neither unlocks nor locks,
                // so the lock stays until the user confirms.
                val updateComplete = state is SoftwareUpdateVM.State.UpdateComplete && state.userMarkedComplete

                val rebooting = state is SoftwareUpdateVM.State.UpdateInProgress
                        && state.currentStepInfo is SoftwareUpdateVM.StepInfo.Rebooting

                // The two flags come from different state types, so at most one branch runs; all
                // other states leave the lock unchanged.
                when {
                    updateComplete -> tabloFragment.unlockTabloState()
                    // Only the Rebooting step asks for the lock, keyed on the SoftwareUpdating
                    // Tablo state class.
                    rebooting -> tabloFragment.lockTabloStateOnceReached(TabloViewModel.State.SoftwareUpdating::class.java)
                }
            }
        }

    override fun onCreateFragment(context: Context, state: SoftwareUpdateVM.State): Fragment {
        Timber.d("state = $state")
        // The when covers every state the view model emits and returns a new fragment for each
        // one.
        return when (state) {
            is SoftwareUpdateVM.State.Loading -> LoadingFragmentLeanback.create()

            is SoftwareUpdateVM.State.UpdateAvailable -> {
                // The available version appears as text on a loading screen rather than on a
                // separate screen.
                LoadingFragmentLeanback.create("Update available: ${state.releaseInfo.version}")
            }

            is SoftwareUpdateVM.State.UpdateInProgress, is SoftwareUpdateVM.State.UpdateComplete -> {
                // In-progress and complete states share one content fragment.
                SoftwareUpdateProgressContentFragment()
            }

            is SoftwareUpdateVM.State.Error -> {
                ErrorFragment.create(
                    state.error,
                    viewModel::class.java.simpleName,
                    context.getString(R.string.common_recovery_title),
                    context.getString(R.string.common_cancel)
                ).also { fragment ->
                    disposable?.add(
                        fragment.bindRecoverAction0(viewModel.reloadAction)
                    )

                    disposable?.add(
                        fragment.bindCancelAction0(VMAction0.createFromCompletable<Void> {
                            Completable.fromRunnable {
                                // The lookup starts from the error fragment rather than from this
                                // fragment, searching that fragment's own parent chain.
                                val tabloFragment = fragment.findParentFragmentWithType<TabloFragmentLeanback>()
                                if (tabloFragment != null) {
                                    tabloFragment.unlockTabloState()
                                }
                            }.subscribeOn(AndroidSchedulers.mainThread())
                        })
                    )
                }
            }
        }
    }
}
