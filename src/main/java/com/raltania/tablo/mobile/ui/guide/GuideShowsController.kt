/*
 * Frames a GuideShowsVM by swapping in a child controller for each state: loading text while
 * Loading, the show grid once Ready, and error text for Error. The view model is built lazily from
 * a GuideShowsVM.Config read from args. The VMScope annotation lists GuideShowsVM as a scope this
 * controller provides. Build it with the config constructor, because getConfig throws when the
 * args lack the config.
 */
package com.raltania.tablo.mobile.ui.guide

import android.content.Context
import android.os.Bundle
import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.R
import com.raltania.tablo.mobile.ui.common.LoadingController
import com.raltania.tablo.mobile.ui.common.StatefulFrameController
import com.raltania.tablo.mobile.ui.viewmodel.lazyTabloVM
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM

/**
 * Displays a list of shows, filtered using [GuideShowsVM.Config]
 */
@VMScope(scopes = [GuideShowsVM::class])
class GuideShowsController(args: Bundle? = null) :
    StatefulFrameController<GuideShowsVM.State>(args) {
    /**
     * getConfig runs on first access to viewModel, so a missing config fails there rather than at
     * construction.
     */
    override val viewModel: GuideShowsVM by lazyTabloVM<GuideShowsVM>(getConfig())

    companion object {
        private const val KEY_GUIDE_SHOWS_VM_CONFIG =
            "com.raltania.tablo.mobile.ui.guide.GuideShowsController.KEY_GUIDE_SHOWS_VM_CONFIG"
    }

    constructor(config: GuideShowsVM.Config) : this(
        Bundle().apply {
            putParcelable(KEY_GUIDE_SHOWS_VM_CONFIG, config)
        }
    )

    private fun getConfig(): GuideShowsVM.Config {
        return args.getParcelable(KEY_GUIDE_SHOWS_VM_CONFIG)
            ?: throw IllegalArgumentException("Arguments did not contain valid GuideShowsVM.Config")
    }

    override fun onCreateController(
        context: Context,
        state: GuideShowsVM.State
    ): Controller {
        // With no else branch, this when must cover every State subtype, so adding a subtype needs
        // a case here.
        return when (state) {
            is GuideShowsVM.State.Loading -> {
                LoadingController(context.getString(R.string.common_loading))
            }
            is GuideShowsVM.State.Ready -> {
                // The content controller gets this controller's GuideShowsVM from the provider
                // delegate, or makes one from the config when no scoped parent is found.
                GuideShowsContentController(getConfig())
            }
            is GuideShowsVM.State.Error -> {
                // Reuses LoadingController to show the error text, localized through the context.
                LoadingController("Error! ${state.error.getLocalizedMessage(context)}")
            }
        }
    }
}
