/*
 * Picks the child screen for onboarding from the OnboardingVM state: a loading screen, a not-found
 * help or welcome screen, or an error screen whose recovery button triggers a rescan.
 * onCreateController maps each state to its controller. The Tablo manager's auto-rescan is
 * switched on when the view is created and when the activity starts. It is switched off when the
 * activity stops or this controller is destroyed.
 */
package com.raltania.tablo.mobile.ui.onboarding

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.ui.common.ErrorController
import com.raltania.tablo.mobile.ui.common.LoadingController
import com.raltania.tablo.mobile.ui.common.StatefulFrameController
import com.raltania.tablo.mobile.ui.injection.MobileInjection
import com.raltania.tablo.mobile.ui.onboarding.notfound.TabloNotFoundHelpController
import com.raltania.tablo.mobile.ui.onboarding.welcome.WelcomeController
import com.raltania.tablo.mobile.ui.viewmodel.lazyTabloVM
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.rx.action.VMActions.bindClick
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.leanback.onboarding.OnboardingVM
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel
import javax.inject.Inject

@VMScope(scopes = [OnboardingVM::class])
class OnboardingController(args: Bundle? = null) : StatefulFrameController<OnboardingVM.State>(args) {

    /**
     * Filled by the injection in init at construction, so lifecycle callbacks can read it; reading
     * it before injection would throw, since it is lateinit.
     */
    @Inject
    lateinit var tabloManagerVM: TabloManagerViewModel

    override val viewModel by lazyTabloVM<OnboardingVM>()

    init {
        MobileInjection.get().inject(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Turns auto-rescan off when the onboarding flow is torn down, so scanning does not
        // outlive it.
        tabloManagerVM.setAutoRescanEnabled(false)
    }

    override fun onActivityStopped(activity: Activity) {
        super.onActivityPaused(activity)
        // Auto-rescan stays off while the activity is stopped and is turned back on in
        // onActivityStarted.
        tabloManagerVM.setAutoRescanEnabled(false)
    }

    override fun onActivityStarted(activity: Activity) {
        super.onActivityResumed(activity)
        tabloManagerVM.setAutoRescanEnabled(true)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Auto-rescan starts as soon as the view exists, without waiting for the next activity
        // start.
        tabloManagerVM.setAutoRescanEnabled(true)
    }

    override fun onCreateController(context: Context, state: OnboardingVM.State): Controller =
        when (state) {
            OnboardingVM.State.Loading -> LoadingController("Loading...")
            is OnboardingVM.State.NoTabloFound -> when (state.hasEverConnectedToTablo) {
                true -> TabloNotFoundHelpController()
                false -> WelcomeController()
            }
            is OnboardingVM.State.Error -> ErrorController(state.error, context.getString(R.string.common_recovery)).also { controller ->
                controller.onBindActions = {
                    addDisposable {
                        // The error screen's recovery button runs the rescan action, and the
                        // binding is registered through addDisposable.
                        bindClick(tabloManagerVM.rescanAction, controller.recoverButton, defaultExecutor())
                    }
                }
            }
        }
}
