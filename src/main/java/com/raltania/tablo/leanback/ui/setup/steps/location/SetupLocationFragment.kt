/*
 * Shows the location step of setup by choosing a child fragment for each state of SetupLocationVM
 * and passing it to contentEndpoint. onStart subscribes to the state stream and then calls load();
 * onStop disposes every subscription and calls unload(). A loading state shows a spinner fragment.
 * Both LocationSetup and Complete show the location editor, whose commit runs SetupVM's
 * location-complete action. An error shows an error fragment that retries through reloadAction.
 */
package com.raltania.tablo.leanback.ui.setup.steps.location

import android.content.Context
import androidx.fragment.app.Fragment
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.location.EditLocationFragment
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.viewmodel.leanback.setup.SetupVM
import com.raltania.tablo.viewmodel.leanback.setup.steps.SetupLocationVM
import com.zhuinden.simplestack.Backstack
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject

@ViewModelScope(scopes = [SetupLocationVM::class])
class SetupLocationFragment : ContentFragmentLeanback() {

    @Inject
    lateinit var backstack: Backstack

    /**
     * SetupVM drives the whole setup flow; here only its location-complete action is used.
     */
    private val setupVM by TabloViewModelProviderDelegate(SetupVM::class)
    private val viewModel by TabloViewModelProviderDelegate(SetupLocationVM::class)

    /**
     * Non-null only between onStart and onStop; subscriptions made later by child fragment
     * callbacks are added here so they end with the state binding.
     */
    private var disposable: CompositeDisposable? = null

    override fun onStart() {
        super.onStart()
        // onStart runs after the view exists, so a missing view is treated as a broken lifecycle
        // rather than skipped.
        val context = view?.context ?: throw IllegalStateException("No context in onStart!")

        // Subscribing before load() gives the states that load() produces a subscriber.
        disposable = setupBindings(context)
        viewModel.load()
    }

    override fun onStop() {
        super.onStop()

        view?.setOnKeyListener(null)

        disposable?.dispose()
        disposable = null

        // Unloading after disposing means no state emitted during teardown reaches the UI.
        viewModel.unload()
    }

    private fun setupBindings(context: Context) = compositeDisposable {
        +bindViewState(context)
    }

    /**
     * Fragment changes must happen on the main thread, so states are moved there before the
     * content is swapped.
     */
    private fun bindViewState(context: Context) = viewModel.state
        .observeOn(AndroidSchedulers.mainThread())
        .safeSubscribe { state -> contentEndpoint.accept(fragmentForState(context, state)) }

    /**
     * Every emission builds a new fragment instance, even if the state type repeats.
     */
    private fun fragmentForState(context: Context, state: SetupLocationVM.State): Fragment = when (state) {
        is SetupLocationVM.State.Loading -> LoadingFragmentLeanback.create()

        is SetupLocationVM.State.LocationSetup, is SetupLocationVM.State.Complete ->
            EditLocationFragment().apply {
                setOnLocationCommittedListener {
                    // Tying the action's subscription to disposable cancels it if the fragment
                    // stops first.
                    disposable?.add(setupVM.setupLocationCompleteAction.execute().safeSubscribe())
                }
            }

        is SetupLocationVM.State.Error ->
            ErrorFragment.create(
                state.error,
                viewModel.javaClass.simpleName,
                context.getString(R.string.common_recovery_title)
            )
                .also { disposable?.add(it.bindRecoverAction0(viewModel.reloadAction)) }
    }
}
