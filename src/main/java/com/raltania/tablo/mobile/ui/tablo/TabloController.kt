/*
 * Shows the screen for one Tablo by swapping its child content controller each time the scoped
 * TabloViewModel emits a state. The view model is loaded when the view is created and unloaded
 * when it is destroyed. In between, the bindings subscribe to state and run the open action once.
 * Each state leads to the main menu, a loading screen or an error screen. That error screen's
 * cancel button deselects the Tablo through the injected manager view model. The activity and
 * attach overrides call the superclass and then log.
 */
package com.raltania.tablo.mobile.ui.tablo

import android.app.Activity
import android.content.Context
import android.view.View
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.ui.common.FrameController
import com.raltania.tablo.mobile.ui.injection.MobileInjection
import com.raltania.tablo.mobile.ui.menu.MainMenuController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.ui.rx.action.VMActions
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.localization.LocalizedString
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timber.log.Timber
import javax.inject.Inject

@VMScope(scopes = [TabloViewModel::class])
class TabloController: FrameController() {

    @Inject
    lateinit var tabloManagerVM: TabloManagerViewModel

    private val tabloVM by TabloVMProviderDelegate(TabloViewModel::class)

    init {
        // Injection runs in the initializer, so tabloManagerVM is set before any lifecycle
        // callback or error screen reads it.
        MobileInjection.get().inject(this)
    }

    override fun getLayoutResourceId(): Int = R.layout.mobile_controller_tablo

    override fun onViewCreated(view: View) {
        // The load comes before the superclass call, so the view model is already loaded for
        // whatever the superclass runs in this callback.
        tabloVM.load()

        super.onViewCreated(view)
    }

    override fun onSetupBindings(context: Context, disposable: CompositeDisposable) {
        disposable.add(
            compositeDisposable {
                +setupTabloBindings(context)

                // onErrorComplete turns a failed open into plain completion. This controller
                // therefore reacts to the outcome only through the state subscription set up just
                // above.
                val open = tabloVM.openAction.execute().onErrorComplete().safeSubscribe()
                +open
            }
        )
    }

    override fun onDestroyView(view: View) {
        // Teardown reverses the creation order: the superclass runs first and the view model is
        // unloaded last.
        super.onDestroyView(view)

        tabloVM.unload()
    }

    private fun setupTabloBindings(context: Context) = compositeDisposable {
        // The states are observed on the main thread because every branch calls
        // setContentController, which replaces the view content. Each new state replaces the
        // previous child, and every branch passes true as the second argument.
        val state = tabloVM.subscribeState().observeOn(AndroidSchedulers.mainThread()).safeSubscribe(
            onNextBlock = {  state ->
                Timber.d("state = $state")
                when (state) {
                    is TabloViewModel.State.UpdateRequired,
                    is TabloViewModel.State.Open -> {
                        // UpdateRequired shares this branch with Open, so it also leads to the
                        // main menu rather than to a screen of its own.
                        setContentController(
                            MainMenuController(),
                            true
                        )
                    }
                    is TabloViewModel.State.SetupIncomplete -> {
                        setContentController(
                            createErrorController("Setup Incomplete", "Tablo initial setup is not currently supported by this app."),
                            true
                        )
                    }
                    is TabloViewModel.State.Closed,
                    is TabloViewModel.State.Opening -> {
                        // Closed and Opening both show the loading screen with its default title.
                        // A Tablo that closes again after opening returns to this screen.
                        setContentController(
                            TabloLoadingController(),
                            true
                        )
                    }
                    is TabloViewModel.State.MaintenanceMode -> {
                        // Maintenance mode reuses the loading screen, titled with a string
                        // resource read from the context passed into the bindings.
                        setContentController(
                            TabloLoadingController(context.getString(R.string.maintenance_mode_title)),
                            true
                        )
                    }
                    is TabloViewModel.State.Error -> {
                        // The exception carried by the Error state goes straight to the error
                        // screen, which uses the same Disconnect handling as the fixed-text case.
                        setContentController(
                            createErrorController(state.error),
                            true
                        )
                    }
                }
            }
        )
        +state
    }

    /**
     * The plain strings are wrapped as LocalizedString values, so these messages are fixed English
     * text rather than resource lookups.
     */
    private fun createErrorController(message: String, details: String) = createErrorController(
        UserException(LocalizedString(message), LocalizedString(details))
    )

    private fun createErrorController(exception: UserException): TabloErrorController {
        // Passing null as the recover label leaves it out of the arguments, and "Disconnect"
        // becomes the cancel label.
        return TabloErrorController(exception, null, "Disconnect").apply {
            // The click binding is added to this host's disposables, not the error screen's.
            // Pressing cancel runs deselectTabloAction on tabloManagerVM with defaultExecutor.
            onBindActions = {
                this@TabloController.addDisposable {
                    VMActions.bindClick(tabloManagerVM.deselectTabloAction, cancelButton, defaultExecutor())
                }
            }
        }
    }


    ///// CAPTURE LIFECYCLE EVENTS
    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
        Timber.d("onActivityStarted(): Called")
    }

    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)
        Timber.d("onActivityStopped(activity): Called")
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        Timber.d("onActivityResumed(activity): Called")
    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        Timber.d("onActivityPaused(activity): Called")
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        Timber.d("onAttach(view): Called")
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        Timber.d("onDetach(view): Called")
    }

}
