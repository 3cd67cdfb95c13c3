/*
 * Shows the sports section of the guide. It maps SportsVM's state to a loading screen, an error
 * screen, or SportsContentFragment. Because states are compared only by class, a sequence Loading,
 * Ready, Ready creates two fragments, not three. SportsContentFragment then reads the later Ready
 * data itself. The binding lives from onStart to onStop, where it is disposed before the view
 * model is unloaded.
 */
package com.raltania.tablo.leanback.ui.guide

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.guide.subscription.SubscriptionDependantFragment
import com.raltania.tablo.leanback.ui.menu.MenuContentFragment
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.SportsVM
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Lists SportsVM, the same view-model class that SportsContentFragment looks up.
 */
@ViewModelScope(scopes = [SportsVM::class])
class SportsFragment : SubscriptionDependantFragment(), MenuContentFragment {
    companion object {
        fun createArguments(
        ) = Bundle()

        @JvmStatic
        fun create() = SportsFragment().apply {
            arguments = createArguments()
        }
    }

    private val viewModel by TabloViewModelProviderDelegate(SportsVM::class)

    /**
     * Holds the state binding while the fragment is started; null after onStop.
     */
    private var disposable: Disposable? = null

    override fun onStart() {
        super.onStart()

        // The binding is created before load so the subscription is in place when loading starts.
        disposable = setupBindings()
        viewModel.load()
    }

    override fun onStop() {
        super.onStop()

        // Without disposing here, a restart would leave the previous subscription still pushing
        // fragments.
        disposable?.dispose()
        disposable = null
        // Unload runs after the binding is gone.
        viewModel.unload()
    }

    /**
     * Wraps the active-fragment binding so onStop can cancel everything through one Disposable.
     */
    private fun setupBindings(): Disposable = compositeDisposable {
        +bindActiveFragment()
    }

    // The content fragment is only replaced when the kind of state changes.
    private fun bindActiveFragment(): Disposable = viewModel.state
        .distinctUntilChanged { state -> state::class }
        .observeOn(AndroidSchedulers.mainThread())
        .map { state ->
            when (state) {
                is GuideSubMenuVM.State.Loading -> LoadingFragmentLeanback.create()
                is GuideSubMenuVM.State.Error -> ErrorFragment.create(state.error, viewModel::class.java.simpleName)
                is GuideSubMenuVM.State.Ready -> SportsContentFragment.create()
            }
        }
        .safeSubscribe(onNextBlock = { fragment -> contentEndpoint.accept(fragment) })

    /**
     * The tag string this screen returns as a MenuContentFragment.
     */
    override fun getMenuTag(): String = "Sports"
}
