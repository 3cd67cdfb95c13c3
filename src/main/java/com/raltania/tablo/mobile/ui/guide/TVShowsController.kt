/*
 * Chooses the child controller for the TV shows guide from TVShowsVM's sub-menu state. It shows a
 * loading message or the localized error text, and switches to TVShowsContentController once the
 * state is Ready.
 */
package com.raltania.tablo.mobile.ui.guide

import android.content.Context
import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.LoadingController
import com.raltania.tablo.mobile.ui.common.StatefulFrameController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.TVShowsVM

@VMScope(scopes = [TVShowsVM::class])
class TVShowsController : StatefulFrameController<GuideSubMenuVM.State>() {

    override val viewModel: TVShowsVM by TabloVMProviderDelegate(TVShowsVM::class)

    /**
     * The Ready branch passes no data along: TVShowsContentController reads its options from
     * TVShowsVM's state stream itself.
     */
    override fun onCreateController(context: Context, state: GuideSubMenuVM.State): Controller {
        return when (state) {
            is GuideSubMenuVM.State.Loading -> LoadingController("Loading TV Shows...")
            is GuideSubMenuVM.State.Error -> LoadingController("Error! ${state.error.getLocalizedMessage(context)}")
            is GuideSubMenuVM.State.Ready -> TVShowsContentController()
        }
    }
}
