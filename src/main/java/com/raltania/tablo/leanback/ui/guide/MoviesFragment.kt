/*
 * Hosts the movies menu page and swaps its content to match the load state of MoviesVM. The
 * binding and the load are tied to the start/stop lifecycle: onStart subscribes and then calls
 * load, and onStop disposes the subscription and then calls unload. Each change in state kind
 * becomes a loading, error or movies content fragment, which is passed on through contentEndpoint.
 */
package com.raltania.tablo.leanback.ui.guide

import android.os.Bundle

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.guide.subscription.SubscriptionDependantFragment
import com.raltania.tablo.leanback.ui.menu.MenuContentFragment
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.MoviesVM

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

@ViewModelScope(scopes = [MoviesVM::class])
class MoviesFragment : SubscriptionDependantFragment(), MenuContentFragment {

    private val viewModel: MoviesVM by TabloViewModelProviderDelegate(MoviesVM::class)

    private var disposable: Disposable? = null

    override fun onStart() {
        super.onStart()
        // The binding is created before load() so it is already listening when the load starts
        // emitting states.
        disposable = setupBindings()
        viewModel.load()
    }

    override fun onStop() {
        super.onStop()
        // Disposing before unload() stops states emitted while unloading from swapping the content
        // of a stopped fragment. The field is then cleared so a later onStart begins with a fresh
        // subscription.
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
        return viewModel.state
                .distinctUntilChanged { it::class.java }
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    when (it) {
                        is GuideSubMenuVM.State.Loading -> LoadingFragmentLeanback.create()
                        is GuideSubMenuVM.State.Error -> ErrorFragment.create(it.error, viewModel::class.java.simpleName)
                        is GuideSubMenuVM.State.Ready -> MoviesContentFragment.create()
                    }
                }
                .safeSubscribe {
                    contentEndpoint.accept(it)
                }
    }

    /**
     * Tag under which this page is identified in the menu.
     */
    override fun getMenuTag(): String = "Movies"

    companion object {

        fun createArguments(): Bundle {
            return Bundle()
        }

        @JvmStatic
        fun create(): MoviesFragment {
            return MoviesFragment().apply {
                arguments = MoviesFragment.createArguments()
            }
        }
    }
}
