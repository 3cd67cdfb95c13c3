/*
 * Shows the Locast setup screen by turning each ConfigureLocastVM state into a child fragment: a
 * sign-in form when login is needed, a status screen for ready or invalid accounts, and an error
 * page for failed sign-ins and other errors. The base class supplies the current state and calls
 * onCreateFragment to pick the child. The error page is wired back to the view model's reload
 * action, and to the injected backstack for dismissal.
 */
package com.raltania.tablo.leanback.ui.settings.locast

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.leanback.ui.navigation.NavUtil
import com.raltania.tablo.leanback.ui.settings.locast.login.LocastLoginFragment
import com.raltania.tablo.leanback.ui.settings.locast.status.LocastStatusFragment
import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.leanback.locast.ConfigureLocastVM
import com.zhuinden.simplestack.Backstack
import javax.inject.Inject

@ViewModelScope(scopes = [ConfigureLocastVM::class])
class ConfigureLocastFragment : StatefulContentFragment<ConfigureLocastVM.State>() {

    override val viewModel: ConfigureLocastVM by TabloViewModelProviderDelegate(ConfigureLocastVM::class)

    init {
        // Injecting in the constructor fills backstack before any lifecycle callback, so
        // createErrorFragment can use it.
        LeanbackInjection.get().inject(this)
    }

    @Inject
    lateinit var backstack: Backstack

    /** The screen covers the settings it opens over, the refused sign-in's error page too. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundResource(R.color.tablo_background_main)
    }

    /**
     * This when is an expression with no else branch, so any new State case fails to compile until
     * it is mapped here.
     */
    override fun onCreateFragment(context: Context, state: ConfigureLocastVM.State): Fragment = when (state) {
        ConfigureLocastVM.State.LoginRequired -> LocastLoginFragment()
        is ConfigureLocastVM.State.Ready -> LocastStatusFragment()
        is ConfigureLocastVM.State.AccountInvalid -> LocastStatusFragment()
        is ConfigureLocastVM.State.LoginFailed -> createErrorFragment(state.error)
        is ConfigureLocastVM.State.Error -> createErrorFragment(state.error)
    }

    /**
     * Recover reruns reloadAction and Dismiss goes back on the backstack; both bindings are held
     * by the error fragment's own disposables.
     */
    private fun createErrorFragment(error: UserException): Fragment {
        return ErrorFragment.create(error, viewModel::class.java.simpleName, getString(R.string.common_recovery_title), "Dismiss").apply {
            addDisposable(bindRecoverAction0(viewModel.reloadAction))
            addDisposable(bindCancelAction0(NavUtil.createGoBackAction(backstack)))
        }
    }
}
