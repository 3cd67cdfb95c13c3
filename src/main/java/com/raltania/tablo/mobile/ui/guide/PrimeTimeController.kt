/*
 * Chooses what the prime-time guide section shows from the state of PrimeTimeVM. While loading it
 * shows a LoadingController, and on error it shows one with the localized error text. Once Ready
 * it shows PrimeTimeContentController, which builds the option pages.
 */
package com.raltania.tablo.mobile.ui.guide

import android.content.Context
import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.LoadingController
import com.raltania.tablo.mobile.ui.common.StatefulFrameController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.PrimeTimeVM

@VMScope(scopes = [PrimeTimeVM::class])
class PrimeTimeController : StatefulFrameController<GuideSubMenuVM.State>() {
    override val viewModel by TabloVMProviderDelegate(PrimeTimeVM::class)

    /**
     * Loading, Error and Ready are matched with no else, so the State subtypes must all be listed
     * here for this to compile.
     */
    override fun onCreateController(
        context: Context,
        state: GuideSubMenuVM.State
    ): Controller = when (state) {
        is GuideSubMenuVM.State.Loading -> LoadingController("Loading PrimeTime...")
        is GuideSubMenuVM.State.Error -> LoadingController("Error! ${state.error.getLocalizedMessage(context)}")
        is GuideSubMenuVM.State.Ready -> PrimeTimeContentController()
    }
}
