/*
 * Chooses what the scheduled guide section shows from ScheduledVM.State. Loading and Error show a
 * LoadingController with a status text, and Ready shows ScheduledContentController. Unlike the
 * other guide sections, it uses ScheduledVM's own State type rather than GuideSubMenuVM.State.
 */
package com.raltania.tablo.mobile.ui.guide

import android.content.Context
import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.LoadingController
import com.raltania.tablo.mobile.ui.common.StatefulFrameController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.leanback.guide.ScheduledVM

@VMScope(scopes = [ScheduledVM::class])
class ScheduledController : StatefulFrameController<ScheduledVM.State>() {
    override val viewModel by TabloVMProviderDelegate(ScheduledVM::class)

    /**
     * Because of the else branch, a state outside the three listed types throws
     * IllegalArgumentException when it is drawn, rather than failing to compile.
     */
    override fun onCreateController(context: Context, state: ScheduledVM.State): Controller = when (state) {
        is ScheduledVM.State.Loading -> LoadingController("Loading Scheduled...")
        is ScheduledVM.State.Error -> LoadingController("Error! ${state.error.getLocalizedMessage(context)}")
        is ScheduledVM.State.Ready -> ScheduledContentController()
        else -> throw IllegalArgumentException("Unknown ScheduledVM.State = $state")
    }
}
