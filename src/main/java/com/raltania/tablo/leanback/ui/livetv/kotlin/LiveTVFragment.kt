/*
 * Hosts the live TV screen, swapping a child fragment to match each LiveTVViewModel state. While
 * started, it loads the view model and maps every distinct state to a loading, guide-required,
 * schedule or error fragment, which it pushes to contentEndpoint. onStart builds one composite
 * disposable and onStop unloads the view model and disposes it. An error fragment's recover action
 * is added to that same composite.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.livetv.guiderequired.LiveTVGuideRequiredFragmentLeanback
import com.raltania.tablo.leanback.ui.menu.MenuContentFragment
import com.raltania.tablo.leanback.ui.menu.MenuContentLoadingFragment
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.livetv.LiveTVViewModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Leanback user interface for the [LiveTVViewModel] which wraps [LiveTVContentFragment], serving error,
 * loading and various state scenarios for LiveTV presentation.
 */
@ViewModelScope(scopes = [LiveTVViewModel::class])
class LiveTVFragment : ContentFragmentLeanback(), MenuContentFragment {

    private val viewModel by TabloViewModelProviderDelegate(LiveTVViewModel::class)
    /**
     * Non-null only between onStart and onStop.
     */
    private var disposable: CompositeDisposable? = null

    override fun getMenuTag(): String = "LiveTV"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so it is in force before onStart pushes any content.
        setContentOverwriteBehaviour(
            ContentFragmentLeanback.OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE
        )
    }

    override fun onStart() {
        super.onStart()
        // A loading placeholder is shown until the first state arrives; a schedule already shown
        // is kept, so returning to the screen does not rebuild the grid.
        if (contentFragment !is LiveTVContentFragment) {
            contentEndpoint.accept(MenuContentLoadingFragment.create())
        }
        // Loading and state binding share one composite so a single dispose in onStop ends both.
        disposable = compositeDisposable {
            +viewModel.load()
            +bindViewState()
        }
    }

    override fun onStop() {
        super.onStop()
        // The view model is unloaded before the subscriptions are disposed.
        viewModel.unload()
        disposable?.dispose()
        disposable = null
    }

    private fun bindViewState(): Disposable =
        viewModel.state.distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { viewState ->
                val fragment: Fragment = when {
                    viewState.isLoading() -> MenuContentLoadingFragment.create()
                    viewState.isGuideNotSeeded() -> LiveTVGuideRequiredFragmentLeanback()
                    viewState.isSchedule() -> LiveTVContentFragment()
                    viewState.isError() -> errorFragment(viewState as LiveTVViewModel.State.Error)
                    else -> throw IllegalStateException("Unknown LiveTV State: $viewState")
                }
                contentEndpoint.accept(fragment)
            }

    private fun errorFragment(viewState: LiveTVViewModel.State.Error): ErrorFragment {
        val errorFragment = ErrorFragment.create(
            viewState.userException,
            viewModel::class.java.simpleName,
            getString(R.string.livetv_fragment_error_recovery_title)
        )
        // The recover subscription joins the screen's composite, so it is disposed together with
        // the rest in onStop.
        disposable?.add(errorFragment.bindRecoverAction0(viewModel.reloadAction))
        return errorFragment
    }
}
