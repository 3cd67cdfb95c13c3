/*
 * Builds the scheduled guide section as a SubMenuController. Option lists come from the Ready
 * states of ScheduledVM and are passed on unchanged. Each option is then turned into a page by
 * onCreateControllerForOption.
 */
package com.raltania.tablo.mobile.ui.guide

import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.LoadingController
import com.raltania.tablo.mobile.ui.common.SubMenuController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.viewmodel.common.BreadCrumb
import com.raltania.tablo.viewmodel.leanback.guide.ScheduledVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import io.reactivex.rxjava3.core.Observable

class ScheduledContentController : SubMenuController() {
    private val viewModel by TabloVMProviderDelegate(ScheduledVM::class)

    /**
     * OPTION_ALL shows shows of every type, narrowed to the SCHEDULED schedule state.
     */
    override fun onCreateControllerForOption(option: SubMenuOption): Controller = when (option) {
        ScheduledVM.OPTION_ALL -> GuideShowsController(
            GuideShowsVM.Config(
                breadcrumb = BreadCrumb("unused"),
                showTypeFilter = GuideShowsVM.ShowTypeFilter.ALL,
                scheduleStateFilter = GuideShowsVM.ScheduleStateFilter.SCHEDULED
            )
        )
        // OPTION_COMING_SOON gets a LoadingController with a fixed text instead of a list of
        // shows.
        ScheduledVM.OPTION_COMING_SOON -> LoadingController("Scheduled OPTION_COMING_SOON")

        else -> throw IllegalArgumentException("Unknown option: $option")
    }

    /**
     * Unlike the prime-time and sports controllers, nothing is filtered here. Every option
     * ScheduledVM lists must match one of the two branches above, or building its page throws
     * IllegalArgumentException.
     */
    override fun onSubscribeSubMenuOptions(): Observable<List<SubMenuOption>> = viewModel.state
        .filter { it is ScheduledVM.State.Ready }
        .map { (it as ScheduledVM.State.Ready).viewData }
        .map { it.subMenuOptionList }
}
