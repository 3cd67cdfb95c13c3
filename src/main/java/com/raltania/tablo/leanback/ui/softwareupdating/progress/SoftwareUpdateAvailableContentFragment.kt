/*
 * Shows the details of an available software update and wires up its buttons. The fragment builds
 * a SoftwareUpdateAvailableView and passes it the skip flag from its arguments. It then binds four
 * streams into one disposable: update-available states from SoftwareUpdateVM fill in the version
 * and release notes, the later button navigates back on the injected backstack, and the start and
 * refresh buttons feed the view model's actions. Arguments travel as a parcelable in the
 * fragment's bundle, set by create.
 */
package com.raltania.tablo.leanback.ui.softwareupdating.progress

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.core.os.bundleOf
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.leanback.ui.kotlin.extensions.LazyParcelableArgumentProvider
import com.raltania.tablo.leanback.ui.navigation.NavUtil
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.softwareupdating.SoftwareUpdateVM
import com.zhuinden.simplestack.Backstack
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import kotlinx.parcelize.Parcelize

class SoftwareUpdateAvailableContentFragment: ReactiveLeanbackFragment() {

  @Inject
  lateinit var backstack: Backstack

  /**
   * Assigned in onCreateView; onViewCreated and every bind method read it, so they must run after
   * view creation or the lateinit access throws.
   */
  private lateinit var contentView: SoftwareUpdateAvailableView
  /**
   * Read lazily from the arguments bundle under KEY_ARGUMENTS, which create fills; a fragment
   * built without create has no such entry.
   */
  private val args: Arguments by LazyParcelableArgumentProvider(KEY_ARGUMENTS)
  private val viewModel by TabloViewModelProviderDelegate(SoftwareUpdateVM::class)

  @Parcelize
  data class Arguments(val allowSkipUpdate: Boolean): Parcelable

  @CallSuper
  override fun onCreate(savedInstanceState: Bundle?) {
    // Injection runs before super.onCreate, so backstack is assigned before later callbacks such
    // as bindLaterAction read it.
    LeanbackInjection.get().inject(this)
    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    contentView = SoftwareUpdateAvailableView(inflater.context)
    return contentView
  }

  @CallSuper
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    contentView.allowSkipUpdate = args.allowSkipUpdate
  }

  /**
   * All four subscriptions go into one composite, so disposing the returned value ends them
   * together.
   */
  override fun onSetupBindings(context: Context): Disposable = compositeDisposable {
    +bindState(context)
    +bindLaterAction()
    +bindStartUpdateAction()
    +bindRefreshUpdateInfoAction()
  }

  private fun bindState(context: Context): Disposable =
      viewModel.state
          .filter { it is SoftwareUpdateVM.State.UpdateAvailable }
          .map { it as SoftwareUpdateVM.State.UpdateAvailable }
          .observeOn(AndroidSchedulers.mainThread())
          .safeSubscribe { updateViewForState(context, it) }

  private fun bindLaterAction(): Disposable =
      contentView.bindStartLaterAction(NavUtil.createGoBackAction(backstack))

  private fun bindStartUpdateAction(): Disposable =
    contentView.bindStartUpdateAction(viewModel.startUpdateAction)

  private fun bindRefreshUpdateInfoAction(): Disposable =
      contentView.bindStartRefreshAction(viewModel.refreshUpdateInfoAction)

  private fun updateViewForState(context: Context, state: SoftwareUpdateVM.State.UpdateAvailable) {
    // For example, a release version of 3.2 is shown as "Version 3.2".
    contentView.version = "Version ${state.releaseInfo.version}"
    contentView.releaseNotes = state.releaseInfo.releaseNotes
  }

  companion object {
    private const val KEY_ARGUMENTS = "SoftwareUpdateAvailableContentFragment.KEY_ARGUMENTS"

    @JvmStatic
    fun createArgs(allowSkipUpdate: Boolean) = Arguments(allowSkipUpdate)

    @JvmStatic
    fun create(allowSkipUpdate: Boolean) = SoftwareUpdateAvailableContentFragment().apply {
      // Stores the Arguments under the same key that args reads from.
      arguments = bundleOf(KEY_ARGUMENTS to createArgs(allowSkipUpdate))
    }
  }
}
