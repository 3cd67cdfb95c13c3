/*
 * Shows the subscription-management screen by turning each SubscriptionSetupVM state into a child
 * fragment. onCreateFragment maps Loading to a loading fragment, Ready to the content fragment,
 * and Error to an error fragment. On that error screen, recover reruns the view model's reload
 * action and cancel goes back on the injected backstack. Injection has to come before
 * super.onCreate.
 */
package com.raltania.tablo.leanback.ui.subscription

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.leanback.ui.navigation.NavUtil
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.subscriptionsetup.SubscriptionSetupVM
import com.zhuinden.simplestack.Backstack

import javax.inject.Inject

@ViewModelScope(scopes = [SubscriptionSetupVM::class])
class ManageSubscriptionFragment : StatefulContentFragment<SubscriptionSetupVM.State>() {
    @Inject
    lateinit var backstack: Backstack

    override val viewModel: SubscriptionSetupVM by TabloViewModelProviderDelegate(SubscriptionSetupVM::class)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injecting first means backstack is already assigned when the base class's onCreate runs,
        // because the Error branch reads it.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    /**
     * Each call builds a new fragment. Any State without a branch here, such as a newly added
     * subclass, throws IllegalArgumentException.
     */
    override fun onCreateFragment(context: Context, state: SubscriptionSetupVM.State): Fragment =
        when (state) {
            is SubscriptionSetupVM.State.Loading -> LoadingFragmentLeanback.create()
            is SubscriptionSetupVM.State.Ready -> ManageSubscriptionContentFragment()
            is SubscriptionSetupVM.State.Error -> ErrorFragment.create(
                state.error,
                viewModel::class.java.simpleName,
                getString(R.string.common_recovery_title),
                getString(R.string.common_cancel)
            ).apply {
                // Both action bindings are grouped in one composite disposable and handed to the
                // error fragment through addDisposable.
                addDisposable(compositeDisposable {
                    +bindRecoverAction0(viewModel.reloadAction)
                    +bindCancelAction0(NavUtil.createGoBackAction(backstack))
                })
            }
            else -> throw IllegalArgumentException("Unknown SubscriptionSetupVM.State: $state")
        }
}
