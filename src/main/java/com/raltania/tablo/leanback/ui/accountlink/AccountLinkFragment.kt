/*
 * Hosts the account-linking screen and picks its child fragment from the AccountManagerVM state:
 * an Error state gets an ErrorFragment, and any other state gets AccountLinkContentFragment. On
 * the error screen, recovery reruns the view model's reload action. Exit deselects the Tablo
 * through the injected TabloManagerViewModel and then finishes the activity.
 */
package com.raltania.tablo.leanback.ui.accountlink

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.extensions.createFinishVMAction
import com.raltania.tablo.viewmodel.leanback.accountlink.AccountManagerVM
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource

import javax.inject.Inject

@ViewModelScope(scopes = [AccountManagerVM::class])
class AccountLinkFragment : StatefulContentFragment<AccountManagerVM.State>() {
    /**
     * Set by LeanbackInjection in onCreate; because it is lateinit, reading it before that call
     * throws.
     */
    @Inject
    lateinit var tabloManagerVM: TabloManagerViewModel

    override val viewModel: AccountManagerVM by TabloViewModelProviderDelegate(AccountManagerVM::class)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so tabloManagerVM is already set for anything the
        // base class starts during its own onCreate.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateFragment(context: Context, state: AccountManagerVM.State): Fragment = when (state) {
        is AccountManagerVM.State.Error -> errorFragmentForState(state)
        else -> AccountLinkContentFragment()
    }

    private fun errorFragmentForState(state: AccountManagerVM.State.Error): ErrorFragment {
        val errorFragment = ErrorFragment.create(
            state.error,
            viewModel.javaClass.simpleName,
            getString(R.string.common_recovery_title),
            getString(R.string.common_exit)
        )

        // Both bindings are grouped and handed to addDisposable, so they are disposed with the
        // fragment's other subscriptions rather than when this method returns.
        addDisposable(compositeDisposable {
            +errorFragment.bindRecoverAction0(viewModel.reloadAction)
            +errorFragment.bindCancelAction0(VMAction0 { deselectAndFinish(this@AccountLinkFragment) })
        })

        return errorFragment
    }

    // Deselects the Tablo, then finishes the activity when there is one to finish
    private fun deselectAndFinish(fragment: AccountLinkFragment): ObservableSource<Void> {
        // onErrorComplete turns a failed deselect into plain completion, so the finish step that
        // follows it still runs.
        val deselect = fragment.tabloManagerVM.deselectTabloAction.execute().onErrorComplete()
        // This stays null when the fragment has no activity, and a failing finish also just
        // completes.
        val finish = fragment.activity?.createFinishVMAction()?.execute()?.onErrorComplete()
        // concatArray subscribes to finish only after deselect completes; with no activity
        // attached, only the deselect runs.
        return finish?.let { Observable.concatArray(deselect, it) } ?: deselect
    }
}
