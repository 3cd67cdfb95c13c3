/*
 * Shows help when no Tablo can be found, with text and buttons set by whether a Tablo is selected
 * and whether it was last known to be remote. NoTabloFound states from OnboardingVM drive
 * configureViewForState on the main thread, and the deselect button is bound to the manager's
 * deselect action; onSetupBindings adds both bindings. A search-again button swaps itself for a
 * search message, and back swaps them back before leaving.
 */
package com.raltania.tablo.mobile.ui.onboarding.notfound

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raltania.rx.kotlin.extensions.filterAs
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.ui.common.MobileController
import com.raltania.tablo.mobile.ui.injection.MobileInjection
import com.raltania.tablo.mobile.ui.viewmodel.lazyTabloVM
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.onboarding.OnboardingVM
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject

class TabloNotFoundHelpController(args: Bundle? = null) : MobileController(args) {

    @Inject
    lateinit var tabloManagerVM: TabloManagerViewModel

    private val viewModel by lazyTabloVM<OnboardingVM>()
    /**
     * Nullable, so each use either null-checks it or fails fast.
     */
    private val helpView by controllerView<TabloNotFoundHelpView>()

    init {
        MobileInjection.get().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View =
        TabloNotFoundHelpView(inflater.context)

    override fun onSetupBindings(context: Context, disposable: CompositeDisposable) {
        // Both subscriptions are grouped and added to the given disposable, so they are released
        // together.
        disposable.add(compositeDisposable {
            +bindViewState(context)
            +bindDeselectTabloAction()
        })
    }

    override fun onViewCreated(v: View) {
        super.onViewCreated(v)
        helpView?.apply {
            searchAgainButton.setOnClickListener {
                // handleBack uses this button's visibility to tell whether the search message is
                // showing.
                setSearchMessageVisible(true)
                searchAgainButton.visibility = View.GONE
            }
        }
    }

    override fun handleBack(): Boolean {
        // While the search message is shown, back returns to the search-again button first.
        return with(helpView) {
            when {
                this == null -> super.handleBack()
                searchAgainButton.visibility == View.VISIBLE -> super.handleBack()
                else -> {
                    searchAgainButton.visibility = View.VISIBLE
                    setSearchMessageVisible(false)
                    // Consumes the press so the screen stays; the next back finds the button
                    // visible and goes to super.
                    return true
                }
            }
        }
    }

    private fun bindViewState(context: Context) =
        viewModel.state
            .filterAs<OnboardingVM.State.NoTabloFound>()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { noTabloFound -> configureViewForState(context, noTabloFound) }

    private fun bindDeselectTabloAction() =
        checkNotNull(helpView) { "View is null." }
            .bindDeselectAction(tabloManagerVM.deselectTabloAction)

    private fun configureViewForState(context: Context, state: OnboardingVM.State.NoTabloFound) {
        helpView?.apply {
            // With a selected Tablo, deselect is shown and Wi-Fi setup is offered only if the
            // Tablo was not last seen remotely; without one, deselect is hidden and Wi-Fi setup is
            // always offered.
            if (state.hasSelectedTablo) {
                message = context.getString(R.string.onboarding_tablo_not_found_help_active_tablo_message)
                detail = context.getString(R.string.onboarding_tablo_not_found_help_active_tablo_detail)
                deselectButtonVisible = true
                beginWiFiSetupButtonVisible = !state.wasLastKnownToBeRemote
            } else {
                message = context.getString(R.string.onboarding_tablo_not_found_help_no_active_tablo_message)
                detail = context.getString(R.string.onboarding_tablo_not_found_help_no_active_tablo_detail)
                deselectButtonVisible = false
                beginWiFiSetupButtonVisible = true
            }
        }
    }
}
