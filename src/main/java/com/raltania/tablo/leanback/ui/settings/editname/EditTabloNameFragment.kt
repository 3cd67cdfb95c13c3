/*
 * Hosts the rename screen and swaps its child fragment to match the view model's state. Loading
 * shows a spinner, and Error shows an error screen whose retry reruns the reload and whose cancel
 * goes back. Editing shows the name editor. The init block sets the content to be replaced only
 * when the state's type changes, so a new Editing state keeps the existing editor. The fragment is
 * annotated with a view model scope for EditTabloNameVM.
 */
package com.raltania.tablo.leanback.ui.settings.editname

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.leanback.ui.navigation.NavUtil
import com.raltania.tablo.viewmodel.leanback.settings2.EditTabloNameVM
import com.raltania.tablo.viewmodel.leanback.settings2.EditTabloNameVM.State
import com.zhuinden.simplestack.Backstack
import javax.inject.Inject

/**
 * Declares EditTabloNameVM as a scope of this fragment.
 */
@ViewModelScope(scopes = [EditTabloNameVM::class])
class EditTabloNameFragment : StatefulContentFragment<EditTabloNameVM.State>() {

    @Inject
    lateinit var backstack: Backstack

    override val viewModel: EditTabloNameVM by TabloViewModelProviderDelegate(EditTabloNameVM::class)

    init {
        // A later Editing state (the renamed server) keeps the editor, and with it a save in flight.
        contentOverwriteBehaviour = OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injected before super.onCreate, so backstack is ready before any Error state builds its
        // cancel action.
        LeanbackInjection.get().inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateFragment(context: Context, state: State): Fragment {

        // As an expression with no else, this when must cover every State subtype, so a new
        // subtype needs a branch here.
        return when (state) {

            is State.Loading -> {
                LoadingFragmentLeanback.create()
            }

            is State.Error -> {
                // The view model's simple class name is passed alongside the error.
                ErrorFragment.create(state.error, viewModel.javaClass.simpleName)
                        .apply {
                            // Retry reruns reloadAction, which produces new states here, and
                            // cancel pops the backstack.
                            bindRecoverAction0(viewModel.reloadAction)
                            bindCancelAction0(NavUtil.createGoBackAction(backstack))
                        }
            }

            is State.Editing -> {
                // The editor takes no arguments. It reads the current name from the view model's
                // state itself.
                EditTabloNameContentFragment()
            }
        }
    }

}
