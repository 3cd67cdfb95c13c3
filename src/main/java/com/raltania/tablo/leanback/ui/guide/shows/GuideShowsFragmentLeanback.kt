/*
 * Hosts the guide shows screen and swaps its child fragment according to the GuideShowsVM state: a
 * loading screen, an error screen wired to the view model's reload action, or the content grid.
 * The view model is built from the config passed to create, and that same config is passed on to
 * the content fragment.
 */
package com.raltania.tablo.leanback.ui.guide.shows

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.ErrorFragment
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback
import com.raltania.tablo.leanback.ui.common.StatefulContentFragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.common.provider.ViewModelScope
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM

@ViewModelScope(scopes = [GuideShowsVM::class])
class GuideShowsFragmentLeanback : StatefulContentFragment<GuideShowsVM.State>() {
    /**
     * The lambda hands the config to the delegate, and the arguments are read only when the
     * delegate invokes it.
     */
    override val viewModel: GuideShowsVM by TabloViewModelProviderDelegate(GuideShowsVM::class, {
        config
    })

    private val config: GuideShowsVM.Config
        get() = getParcelableArgument(ARGS_KEY_VM_CONFIG)

    init {
        // Set in init so the behaviour is in place before any state is handled.
        contentOverwriteBehaviour = OverwriteBehaviour.REPLACE_IF_DIFFERENT_TYPE
    }

    private lateinit var errorRecoveryTitle: String

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read here because onCreateFragment needs it for the error screen; an Error state handled
        // before this point would throw on the lateinit field.
        errorRecoveryTitle = view.context.getString(R.string.common_recovery_title)
    }

    /**
     * Each state maps to a new child fragment, and the when has no else branch. On the error
     * screen, the recover action is bound to reloadAction and added to the base class's
     * disposable; if that disposable is null, the add is skipped.
     */
    override fun onCreateFragment(context: Context, state: GuideShowsVM.State): Fragment {
        return when (state) {
            is GuideShowsVM.State.Loading -> LoadingFragmentLeanback.create()
            is GuideShowsVM.State.Error -> ErrorFragment.create(state.error, viewModel::class.java.simpleName, errorRecoveryTitle)
                .also { fragment ->
                    disposable?.add(fragment.bindRecoverAction0(viewModel.reloadAction))
                }
            is GuideShowsVM.State.Ready -> GuideShowsContentFragmentLeanback.create(config)
        }
    }

    companion object {
        /**
         * This key differs from the content fragment's key, although both bundles carry the same
         * config.
         */
        private const val ARGS_KEY_VM_CONFIG = "GuideShowsFragmentLeanback.ARGS_KEY_VM_CONFIG"

        @JvmStatic
        fun create(config: GuideShowsVM.Config) = GuideShowsFragmentLeanback().apply {
            arguments = createArguments(config)
        }

        @JvmStatic
        fun createArguments(config: GuideShowsVM.Config): Bundle {
            return Bundle().apply {
                putParcelable(ARGS_KEY_VM_CONFIG, config)
            }
        }
    }
}
