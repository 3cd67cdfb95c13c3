/*
 * Switches the app's content between Tablo management and a selected Tablo, driven by the main
 * view model's state. The view model is injected when the controller is built, and once bindings
 * are set up each state emission, observed on the main thread, builds a new child controller and
 * passes it to setContentController. The lifecycle overrides only log and then defer to the
 * superclass.
 */
package com.raltania.tablo.mobile.ui

import android.app.Activity
import android.content.Context
import android.view.View
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.ui.common.FrameController
import com.raltania.tablo.mobile.ui.injection.MobileInjection
import com.raltania.tablo.mobile.ui.tablo.TabloController
import com.raltania.tablo.mobile.ui.tablomanagement.TabloManagerController
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.main.MainViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timber.log.Timber
import javax.inject.Inject

/**
 * Main app controller that controls whether we are showing non-Tablo specific functionality
 * [com.raltania.tablo.mobile.ui.tablomanagement.TabloManagerController] or Tablo specific
 * functionality like Guide, Recordings, etc..
 * [com.raltania.tablo.mobile.ui.tablo.TabloController]
 */
class MainController : FrameController() {

    /**
     * Injected in init, so it is set before onSetupBindings or any lifecycle callback reads it.
     */
    @Inject
    lateinit var mainVM: MainViewModel

    init {
        MobileInjection.get().inject(this)
        Timber.d("MainController() init")
    }

    override fun onSetupBindings(context: Context, disposable: CompositeDisposable) {
        // The subscription goes into the disposable passed in, so it ends when that disposable is
        // cleared.
        disposable.add(compositeDisposable {
            +mainVM.subscribeState().observeOn(AndroidSchedulers.mainThread()).safeSubscribe {
                // Any state other than the two known kinds throws inside the subscriber.
                val controller = when (it) {
                    is MainViewModel.State.TabloManagement -> TabloManagerController()
                    is MainViewModel.State.TabloSelected -> TabloController()
                    else -> throw IllegalStateException("Unknown Controller: $it")
                }
                // Each emission builds a new controller, even if the state kind is the same as the
                // previous one.
                setContentController(controller, true)
            }
        })
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        Timber.d("onDestroyView(): Called")

    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        Timber.d("onActivityPaused(): Called")

    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        Timber.d("onActivityResumed(): Called")
    }

    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
        Timber.d("onActivityStarted(): Called (mainVM=$mainVM)")
    }

    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)
        Timber.d("onActivityStopped(): Called")
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        Timber.d("onAttach(): Called")
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        Timber.d("onDetach(): Called")
    }
}
