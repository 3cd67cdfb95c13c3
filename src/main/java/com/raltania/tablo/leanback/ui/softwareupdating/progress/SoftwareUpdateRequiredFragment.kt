/*
 * Shows the required software update screen and swaps its child fragment according to the
 * SoftwareUpdateVM state. Loading, UpdateInProgress and UpdateComplete show a loading fragment,
 * UpdateAvailable shows the update content, and Error shows an error fragment. While bindings are
 * active, the fragment polls the view model for update info. On the error screen, recovery reloads
 * the view model and cancel deselects the current Tablo through the injected
 * TabloManagerViewModel.
 */
package com.raltania.tablo.leanback.ui.softwareupdating.progress

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.leanback.softwareupdating.SoftwareUpdateVM
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.TimeUnit

import javax.inject.Inject

@ViewModelScope(scopes = [SoftwareUpdateVM::class])
class SoftwareUpdateRequiredFragment : StatefulContentFragment<SoftwareUpdateVM.State>() {

    /**
     * Assigned by LeanbackInjection in onCreate and read only when building the Error state's
     * cancel action.
     */
    @Inject lateinit var tabloManagerVM: TabloManagerViewModel

    override val viewModel: SoftwareUpdateVM by TabloViewModelProviderDelegate(SoftwareUpdateVM::class)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so this lateinit field is already set before any
        // base-class setup runs.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    /**
     * The returned composite owns the polling subscription, so disposing it stops polling.
     * concatMap runs one refresh at a time, so a tick that fires during a refresh waits until that
     * refresh finishes. The first refresh runs 10 seconds after binding, not immediately.
     */
    override fun onSetupBindings(context: Context): Disposable {
        return compositeDisposable {
            +bindRefreshUntilUpdateAvailable()
        }
    }

    // Refreshes the update info every 10 seconds; errors end the polling silently.
    private fun bindRefreshUntilUpdateAvailable(): Disposable =
            Observable.interval(10, TimeUnit.SECONDS)
                    .toFlowable(BackpressureStrategy.LATEST)
                    .toObservable()
                    .concatMap { viewModel.refreshUpdateInfoAction.execute() }
                    .onErrorComplete()
                    .safeSubscribe()


    /**
     * Three states share the same loading fragment, and only UpdateAvailable shows the actionable
     * update content.
     */
    override fun onCreateFragment(context: Context, state: SoftwareUpdateVM.State): Fragment = when (state) {
        is SoftwareUpdateVM.State.Loading -> LoadingFragmentLeanback.create()
        is SoftwareUpdateVM.State.UpdateAvailable -> SoftwareUpdateRequiredContentFragment()
        is SoftwareUpdateVM.State.UpdateInProgress -> LoadingFragmentLeanback.create()
        is SoftwareUpdateVM.State.UpdateComplete -> LoadingFragmentLeanback.create()
        is SoftwareUpdateVM.State.Error -> {
            val recoveryText = context.getString(R.string.common_recovery_title)
            val cancelText = context.getString(R.string.common_cancel)
            // Passes the error, the view model's simple class name and both button labels.
            ErrorFragment.create(
                state.error,
                viewModel.javaClass.simpleName,
                recoveryText,
                cancelText).apply {
                // The bindings are added only when the error fragment's disposable is non-null,
                // and they then live as long as that disposable.
                disposable?.add(bindRecoverAction0(viewModel.reloadAction))
                // Cancel deselects the current Tablo, and onErrorComplete turns a failed deselect
                // into a plain completion, so no error reaches the button's action.
                disposable?.add(bindCancelAction0(VMAction0<Void> {
                    tabloManagerVM.deselectTabloAction
                            .execute()
                            .onErrorComplete()
                }))
            }
        }
    }

}
