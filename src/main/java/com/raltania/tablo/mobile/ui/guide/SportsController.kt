/*
 * Picks the child controller for the sports guide from the sub-menu state of SportsVM. It shows a
 * loading message while loading and the localized error text on failure, then switches to
 * SportsContentController once the state is Ready.
 */
package com.raltania.tablo.mobile.ui.guide

import android.content.Context
import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.LoadingController
import com.raltania.tablo.mobile.ui.common.StatefulFrameController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.SportsVM

@VMScope(scopes = [SportsVM::class])
class SportsController : StatefulFrameController<GuideSubMenuVM.State>() {

    override val viewModel: SportsVM by TabloVMProviderDelegate(SportsVM::class)

    /**
     * Each state maps to a new controller. The error case reuses LoadingController to show the
     * message, localized with the given context.
     */
    override fun onCreateController(context: Context, state: GuideSubMenuVM.State): Controller {
        // The when has no else branch, so any new State subtype needs its own case here before
        // this compiles.
        return when (state) {
            is GuideSubMenuVM.State.Loading -> LoadingController("Loading Sports...")
            is GuideSubMenuVM.State.Error -> LoadingController("Error! ${state.error.getLocalizedMessage(context)}")
            is GuideSubMenuVM.State.Ready -> SportsContentController()
        }
    }
}
