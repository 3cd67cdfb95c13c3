/*
 * Picks the child controller for the movies guide section from the GuideSubMenuVM.State emitted by
 * a MoviesVM obtained through TabloVMProviderDelegate. Loading and Error both show a
 * LoadingController with a status text, and Ready swaps in MoviesContentController.
 */
package com.raltania.tablo.mobile.ui.guide

import android.content.Context
import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.LoadingController
import com.raltania.tablo.mobile.ui.common.StatefulFrameController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.MoviesVM

@VMScope(scopes = [MoviesVM::class])
class MoviesController : StatefulFrameController<GuideSubMenuVM.State>() {
    override val viewModel by TabloVMProviderDelegate(MoviesVM::class)

    /**
     * This when has no else branch, so it covers every GuideSubMenuVM.State subtype, and a new
     * subtype will not compile until it gets a branch here.
     */
    override fun onCreateController(
        context: Context,
        state: GuideSubMenuVM.State
    ): Controller = when (state) {
        is GuideSubMenuVM.State.Loading -> LoadingController("Loading Movies...")
        is GuideSubMenuVM.State.Error -> LoadingController("Error! ${state.error.getLocalizedMessage(context)}")
        is GuideSubMenuVM.State.Ready -> MoviesContentController()
    }
}
