/*
 * Switches the prime-time section between a loading screen, an error screen and its content,
 * following the state of PrimeTimeVM. While the fragment is started, it subscribes to the view
 * model's state on the main thread. Each state becomes a new child fragment, which is pushed into
 * contentEndpoint. onStart binds before calling load, and onStop disposes the binding before
 * calling unload, so each load is paired with one unload.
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
import com.raltania.tablo.viewmodel.leanback.guide.PrimeTimeVM
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

@ViewModelScope(scopes = [PrimeTimeVM::class])
class PrimeTimeFragment : SubscriptionDependantFragment(), MenuContentFragment {
    companion object {
        /**
         * Takes no parameters and yields an empty Bundle; create attaches it as the fragment's
         * arguments.
         */
        fun createArguments(
        ) = Bundle()

        @JvmStatic
        fun create() = PrimeTimeFragment().apply {
            arguments = createArguments()
        }
    }

    /**
     * PrimeTimeVM is also the class named in the ViewModelScope annotation above.
     */
    private val viewModel by TabloViewModelProviderDelegate(PrimeTimeVM::class)

    /**
     * Non-null only between onStart and onStop.
     */
    private var disposable: Disposable? = null

    override fun onStart() {
        super.onStart()

        // Subscribe first so the binding already exists when load begins.
        disposable = setupBindings()
        viewModel.load()
    }

    override fun onStop() {
        super.onStop()

        // Dispose and clear so the next onStart starts from one fresh subscription instead of
        // leaving the old one alive.
        disposable?.dispose()
        disposable = null
        viewModel.unload()
    }

    /**
     * Collects the bindings into one Disposable that onStop cancels with a single call.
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
                is GuideSubMenuVM.State.Ready -> PrimeTimeContentFragment.create()
            }
        }
        .safeSubscribe(
            onNextBlock = { fragment -> contentEndpoint.accept(fragment) }
        )

    override fun getMenuTag(): String = "PrimeTime"
}
