/*
 * Drives the Locast status settings screen by binding a LocastStatusView to the ConfigureLocastVM
 * state stream. Ready and AccountInvalid states set the view's status line and error text. The
 * sign-out button runs the view model's logout action. The first Ready state that asks for a
 * channel scan moves the backstack to the login-success screen. All bindings are gathered into one
 * composite Disposable returned from onSetupBindings.
 */
package com.raltania.tablo.leanback.ui.settings.locast.status

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.leanback.ui.navigation.keys.locast.LocastLoginSuccessKey
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.locast.ConfigureLocastVM
import com.zhuinden.simplestack.Backstack

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable

import javax.inject.Inject

class LocastStatusFragment : ReactiveLeanbackFragment() {

  @Inject lateinit var backstack: Backstack

  /**
   * Assigned in onCreateView; reading it earlier throws the lateinit access error.
   */
  private lateinit var view: LocastStatusView

  private val viewModel: ConfigureLocastVM by TabloViewModelProviderDelegate()

  override fun onCreate(savedInstanceState: Bundle?) {
    // Injection runs before super.onCreate, so backstack is filled before the base class does its
    // own creation work.
    LeanbackInjection.get().inject(this)

    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val context = inflater.context
    view = LocastStatusView(context)
    return view
  }

  override fun onSetupBindings(context: Context): Disposable {
    return compositeDisposable {
      +super.onSetupBindings(context)

      +bindViewData()
      +view.bindSignOutAction(viewModel.logoutAction)
      +bindShowLoginSuccess(context)
    }
  }

  private fun bindViewData(): Disposable {
    // The filter drops every other state, so the when below only sees the two kinds it handles,
    // and its else branch is not reached.
    return viewModel.state
      .filter { state ->
        return@filter state is ConfigureLocastVM.State.Ready || state is ConfigureLocastVM.State.AccountInvalid
      }
      .observeOn(AndroidSchedulers.mainThread())
      .safeSubscribe {
        when (it) {
          is ConfigureLocastVM.State.Ready -> configureViewForReadyState(it)
          is ConfigureLocastVM.State.AccountInvalid -> configureViewForAccountInvalidState(it)
          else -> throw IllegalStateException("Unexpected vm state = $it")
        }
      }
  }

  private fun configureViewForReadyState(state: ConfigureLocastVM.State.Ready) {
    // The username is wrapped in a strong tag for bold display. Clearing statusError removes any
    // reason left over from an earlier AccountInvalid state.
    view.status = "You are logged in as <strong>${state.username}</strong>"
    view.statusError = ""
  }

  private fun configureViewForAccountInvalidState(state: ConfigureLocastVM.State.AccountInvalid) {

    view.status =
      when (val username = state.username) {
        // A null username gets a general failure line. In both cases the invalid reason fills the
        // error text below.
        null -> "There was a problem accessing the Locast service."
        else -> "The Locast service has been configured, and will be accessed as <strong>$username</strong>"
      }
    view.statusError = state.accountInvalidReason
  }

  /*
     Watch the state for new successful logins that should show the login success view (which aids
     in running channel scan). 
   */
  private fun bindShowLoginSuccess(context: Context): Disposable {
    // With take(1), navigation happens at most once per binding, for the first Ready state flagged
    // for a channel scan. goTo runs on the main thread. onErrorComplete swallows any error, so the
    // binding simply ends.
    return viewModel.state
      .filter { state -> state is ConfigureLocastVM.State.Ready && state.shouldRequestChannelScan }
      .take(1L)
      .switchMapCompletable { state ->
        Completable
          .fromRunnable { backstack.goTo(LocastLoginSuccessKey()) }
          .subscribeOn(AndroidSchedulers.mainThread())
      }
      .onErrorComplete()
      .safeSubscribe()
  }
}
