/*
 * Hosts the TV Shows sub-tab and swaps its content between loading, error and sub-menu fragments
 * to follow the state of TVShowsVM. The bindings and the view-model's work are tied to onStart and
 * onStop. The subscription is created before load() is called and disposed before unload(). Each
 * chosen fragment is handed to contentEndpoint from the SubscriptionDependantFragment base.
 */
package com.raltania.tablo.leanback.ui.guide

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.guide.subscription.SubscriptionDependantFragment
import com.raltania.tablo.leanback.ui.menu.MenuContentFragment
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.TVShowsVM
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Displays content for the sub-tab TV Shows of the 'Guide' tab.
 */
@ViewModelScope(scopes = [TVShowsVM::class])
class TVShowsFragment : SubscriptionDependantFragment(),
                        MenuContentFragment {

    override fun getMenuTag(): String = "TV Shows"

    private val viewModel: TVShowsVM by TabloViewModelProviderDelegate(TVShowsVM::class)

    /**
     * Holds the bindings only between onStart and onStop and is null otherwise.
     */
    private var disposable: Disposable? = null

    override fun onStart() {
        super.onStart()
        disposable = setupBindings()
        viewModel.load()
    }

    override fun onStop() {
        super.onStop()
        // Clearing the field after disposing leaves no stale handle for the next onStart.
        disposable?.dispose()
        disposable = null
        viewModel.unload()
    }

    private fun setupBindings(): Disposable {
        return compositeDisposable {
            +bindActiveFragment()
        }
    }

    private fun bindActiveFragment(): Disposable {
        // Comparing states by class means a new fragment is built only when the kind of state
        // changes. For example, two Ready states in a row keep the existing
        // TVShowsContentFragment, which picks up option changes through its own subscription. The
        // casts to Fragment give every branch of the when the same type.
        return viewModel.state
            .distinctUntilChanged { it::class.java }
            .observeOn(AndroidSchedulers.mainThread())
            .map { state ->
                when (state) {
                    is GuideSubMenuVM.State.Loading -> LoadingFragmentLeanback.create() as Fragment
                    is GuideSubMenuVM.State.Error -> ErrorFragment.create(
                            state.error,
                            viewModel::class.java.simpleName
                    ) as Fragment
                    is GuideSubMenuVM.State.Ready -> TVShowsContentFragment.create()
                }
            }
            .subscribe { fragment ->
                contentEndpoint.accept(fragment)
            }
    }

    companion object {

        @JvmStatic
        fun create(): TVShowsFragment {
            return TVShowsFragment().apply {
                arguments = createArguments()
            }
        }

        fun createArguments(): Bundle {
            return Bundle()
        }
    }
}
