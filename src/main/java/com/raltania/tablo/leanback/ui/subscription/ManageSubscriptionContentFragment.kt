/*
 * A fragment that shows the manage-subscription screen by inflating a ManageSubscriptionView and
 * filling it from the view model. From onStart to onStop it holds a CompositeDisposable: it binds
 * the first Ready state's registration identifier, URI and subscriptions into the view. Tapping a
 * subscription shows an information dialog naming the subscription and the registration URI. That
 * dialog subscription is added to the same composite, so onStop disposes it.
 */
package com.raltania.tablo.leanback.ui.subscription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.LeanbackFragment
import com.raltania.tablo.leanback.ui.common.dialogs.InformationDialog
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.objects.account.AccountInfo
import com.raltania.tablo.viewmodel.subscriptionsetup.SubscriptionSetupVM
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.net.URI

/**
 * Content of the Manage Subscription view.
 */
class ManageSubscriptionContentFragment : LeanbackFragment() {
    private val viewModel: SubscriptionSetupVM by TabloViewModelProviderDelegate(SubscriptionSetupVM::class)

    private lateinit var contentView: ManageSubscriptionView
    /**
     * Null outside the onStart to onStop window; a click during that time is never subscribed, so
     * no dialog appears.
     */
    private var disposable: CompositeDisposable? = null

    //##############################################################################################
    // Fragment Lifecycle
    //##############################################################################################

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.leanback_fragment_manage_subscription,
            container,
            false
        ).also {
            // The layout's root must be a ManageSubscriptionView, otherwise this cast throws.
            contentView = it as ManageSubscriptionView
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The middle callback argument is ignored, and onErrorComplete turns any dialog error into
        // a silent completion.
        contentView.onSubscriptionClickedListener = { sub, _, registrationUri ->
            disposable?.add(
                displayDialogFor(sub, registrationUri)
                    .onErrorComplete()
                    .subscribe()
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // A new composite is created on each start, so a restarted fragment binds again from the
        // current state.
        disposable = setupBindings()
    }

    override fun onStop() {
        super.onStop()
        disposable?.dispose()
        disposable = null
    }

    //##############################################################################################
    // Setup
    //##############################################################################################

    private fun setupBindings(): CompositeDisposable = compositeDisposable {
        +bindViewData()
    }

    /**
     * Skips non-Ready states, binds only the first Ready state and then completes, and observes on
     * the main thread because the work touches views.
     */
    private fun bindViewData(): Disposable {
        return viewModel.state
            .filter { it is SubscriptionSetupVM.State.Ready }
            .map { it as SubscriptionSetupVM.State.Ready }
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { state ->
                contentView.bindViewData(
                    state.viewData.registrationIdentifier,
                    state.viewData.registrationUri,
                    state.viewData.subscriptions
                )
            }
    }

    //##############################################################################################
    // Rendering
    //##############################################################################################

    private fun displayDialogFor(
        subscription: AccountInfo.Subscription,
        registerUri: URI
    ): Completable {
        // The subscription title serves as both the dialog title and the first argument of the
        // message format.
        val dialogTitle = subscription.title
        val dialogMessage = resources.getString(
            R.string.manage_subscription_state_actions_dialog_message_no_actions,
            dialogTitle,
            registerUri.toString()
        )

        // ignoreElements drops whatever display emits, so the Completable only reports completion
        // or error of that stream.
        return InformationDialog(requireContext(), dialogTitle, dialogMessage)
            .display()
            .ignoreElements()
    }
}
