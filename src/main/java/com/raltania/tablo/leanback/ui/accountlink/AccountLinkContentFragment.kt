/*
 * Drives the account-link screen by rendering the view model's state into AccountLinkFragmentView
 * and wiring the view's refresh control to the view model's reload action. onCreate injects
 * tabloManagerVM and then calls super.onCreate, and onCreateView builds mainView. onStart gathers
 * both bindings into one composite, and onStop disposes it, so the bindings live only while the
 * fragment is started. States arrive on the main thread and are handled by type: Idle clears the
 * PIN, AwaitingLink shows the ISP, PIN and link URL, CodeExpired marks the PIN expired, and Linked
 * asks TabloManagerViewModel to activate the cloud Tablo with the returned info and keys.
 */
package com.raltania.tablo.leanback.ui.accountlink

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.LeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.extensions.defaultExecutor
import com.raltania.tablo.viewmodel.leanback.accountlink.AccountManagerVM
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.net.URI
import javax.inject.Inject

class AccountLinkContentFragment : LeanbackFragment() {

    /**
     * Supplies the state stream and reload action that are bound in onStart.
     */
    private val viewModel: AccountManagerVM by TabloViewModelProviderDelegate(AccountManagerVM::class)
    @Inject
    lateinit var tabloManagerVM: TabloManagerViewModel
    private lateinit var mainView: AccountLinkFragmentView
    /**
     * Reassigned on every onStart, so each start/stop cycle disposes only the subscriptions it
     * created.
     */
    private lateinit var disposable: Disposable

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs first so tabloManagerVM is assigned before the superclass's onCreate runs.
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainView = AccountLinkFragmentView(inflater.context)
        return mainView
    }

    override fun onStart() {
        super.onStart()
        disposable = setupBindings()
    }

    override fun onStop() {
        super.onStop()
        disposable.dispose()
    }

    private fun setupBindings(): CompositeDisposable {
        return compositeDisposable {
            +this@AccountLinkContentFragment.bindState()
            +this@AccountLinkContentFragment.bindRefreshCodeAction()
        }
    }

    private fun bindState(): Disposable {
        // Switches to the main thread because updateViewForState changes views.
        return viewModel.state
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe(onNextBlock = this::updateViewForState)
    }

    private fun bindRefreshCodeAction(): Disposable {
        return mainView.bindRefreshCodeAction(viewModel.reloadAction, defaultExecutor())
    }

    internal fun updateViewForState(state: AccountManagerVM.State) {
        when (state) {
            is AccountManagerVM.State.Idle -> {
                mainView.setPinExpired(false)
                mainView.setPinCode(null)
            }
            is AccountManagerVM.State.AwaitingLink -> {
                mainView.ispName = state.isp.name
                mainView.ispIconUri = state.isp.selectIcon()
                mainView.setPinExpired(false)
                mainView.setPinCode(state.link.pinCode)
                mainView.setUserLinkUri(state.link.userLinkUrl)
            }
            is AccountManagerVM.State.CodeExpired -> {
                mainView.ispName = state.isp.name
                mainView.ispIconUri = state.isp.selectIcon()
                mainView.setPinExpired(true)
                // No setPinCode call here, so the PIN text stays as the previous state left it;
                // only the expired flag changes.
                mainView.setUserLinkUri(state.link.userLinkUrl)
            }
            is AccountManagerVM.State.Linked -> {
                mainView.ispName = state.isp.name
                mainView.ispIconUri = state.isp.selectIcon()

                // The returned subscription is not added to the composite, so onStop does not
                // dispose it.
                tabloManagerVM
                    .activateCloudTabloAction
                    .execute(state.tabloInfo, state.keys)
                    .safeSubscribe()
            }
            else -> { }
        }.let {}
    }

    /**
     * Returns iconDarkLarge for every ISP, so the three states that show an icon share this one
     * choice.
     */
    private fun AccountManagerVM.ISPViewData.selectIcon(): URI? {
        return iconDarkLarge
    }
}
