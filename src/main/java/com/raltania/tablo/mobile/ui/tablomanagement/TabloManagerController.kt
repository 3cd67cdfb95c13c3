/*
 * Swaps the inner content of a frame according to the TabloManagerViewModel state. On binding, it
 * subscribes to that state on the main thread and starts a rescan. Each state then installs one of
 * four screens: error, loading, onboarding or content. The error screen's recover button runs the
 * same rescan action, and its click binding is added to this controller's disposable.
 */
package com.raltania.tablo.mobile.ui.tablomanagement

import android.content.Context

import com.bluelinelabs.conductor.Controller
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.ui.common.ErrorController
import com.raltania.tablo.mobile.ui.common.FrameController
import com.raltania.tablo.mobile.ui.common.LoadingController
import com.raltania.tablo.mobile.ui.injection.MobileInjection
import com.raltania.tablo.mobile.ui.onboarding.OnboardingController
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.main.MainViewModel
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

import javax.inject.Inject

class TabloManagerController() : FrameController() {
    @Inject
    lateinit var mainVM: MainViewModel

    @Inject
    lateinit var tabloManagerVM: TabloManagerViewModel

    /**
     * Injection runs in init, so both view models are set before any binding reads them; touching
     * a lateinit property earlier throws UninitializedPropertyAccessException.
     */
    init {
        MobileInjection.get().inject(this)
    }

    override fun getLayoutResourceId() = R.layout.mobile_controller_tablo_bar_frame

    override fun onSetupBindings(context: Context, disposable: CompositeDisposable) {
        // Both subscriptions go into one inner composite that is added to the supplied one, so
        // disposing it ends state updates and the scan together. State is subscribed before the
        // scan is started.
        disposable.add(compositeDisposable {
            +bindState(context)
            +bindInitialScan()
        })
    }

    private fun bindInitialScan(): Disposable {
        return tabloManagerVM.rescanAction.execute().safeSubscribe()
    }

    private fun bindState(context: Context): Disposable {
        return tabloManagerVM.state
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe(onNextBlock = { configureContentControllerForState(context, it) })
    }

    private fun configureContentControllerForState(context: Context, state: TabloManagerViewModel.State) {
        // An Error state always replaces the current content, whatever is showing.
        if (state is TabloManagerViewModel.State.Error) {
            setContentController(createErrorController(context, state), false)
            return
        }

        val controller = contentController
        val isScanning = state is TabloManagerViewModel.State.Scanning

        // The content and onboarding screens show their own scanning progress.
        if (isScanning && controllerHandlesScanningState(controller)) {
            return
        }

        val newController = if (isScanning) {
            LoadingController("Scanning for Tablo...")
        } else if (state is TabloManagerViewModel.State.NoTabloFound) {
            OnboardingController()
        } else if (state is TabloManagerViewModel.State.TabloList) {
            TabloManagerContentController()
        } else {
            // A State subclass not listed here throws inside the onNext handler, on the main
            // thread.
            throw IllegalArgumentException("Unhandled TabloManagerViewModel.State")
        }

        setContentController(newController, true)
    }

    private fun controllerHandlesScanningState(controller: Controller?): Boolean {
        return controller is TabloManagerContentController || controller is OnboardingController
    }

    private fun createErrorController(context: Context, state: TabloManagerViewModel.State.Error): ErrorController {
        return ErrorController(state.error, context.getString(R.string.common_recovery)).apply {
            val rescanAction = tabloManagerVM.rescanAction
            // Runs when the error screen binds its actions. The click binding goes into this
            // controller's disposable; if that is null, the binding is not tracked.
            onBindActions = {
                val actionDisposable = VMActions.bindClick(rescanAction, this.recoverButton, defaultExecutor())
                this@TabloManagerController.disposable?.add(actionDisposable)
            }
        }
    }
}
