/*
 * Drives an account-link screen as a stream of State values. onCreateStateSource passes the
 * APIProvider to ContentSources.subscribeState, and onSetupBindings makes reloadAction's enabled
 * flag follow that same stream.
 */
package com.raltania.tablo.viewmodel.leanback.accountlink

import com.raltania.tablo.model.api.APIKeys
import com.raltania.tablo.model.pvr.TabloInfo
import com.raltania.tablo.viewmodel.common.StatefulViewModel
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.leanback.accountlink.api.APIProvider
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.net.URI

/**
 * A different APIProvider can be passed in place of the default one.
 */
class AccountManagerVM(
  private val api: APIProvider = APIProvider.Default()
) : StatefulViewModel<AccountManagerVM.State>() {
  data class ISPViewData(
    val name: String,
    val iconDarkLarge: URI?,
    val iconDarkNormal: URI?,
    val iconLightLarge: URI?,
    val iconLightNormal: URI?
  )

  data class LinkViewData(
    val pinCode: String,
    val linked: Boolean,
    val expired: Boolean,
    val userLinkUrl: URI,

    @Suppress("unused") internal val id: String
  )

  sealed class State {
    object Idle : State()
    object UnsupportedNetwork : State()
    /**
     * Carries the same ISP and link data as CodeExpired, but reload stays disabled in this state.
     */
    data class AwaitingLink(val isp: ISPViewData, val link: LinkViewData) : State()
    /**
     * Holds APIKeys and TabloInfo in place of the link data.
     */
    data class Linked(val isp: ISPViewData, val keys: APIKeys, val tabloInfo: TabloInfo) : State()
    data class CodeExpired(val isp: ISPViewData, val link: LinkViewData) : State()
    data class Error(val error: UserException) : State()
  }

  override fun onCreateStateSource(): Observable<State> {
    return ContentSources.subscribeState(api)
  }

  override fun onSetupBindings(disposable: CompositeDisposable) {
    // The binding's Disposable joins the composite, so it is released along with the other
    // bindings.
    disposable.add(bindRefreshCodeAction())
  }

  // Reload is only possible once the code has expired or loading failed.
  private fun bindRefreshCodeAction(): Disposable = state
      .map { it is State.CodeExpired || it is State.Error }
      .let { reloadAction.bindEnabled(it) }
}
