/*
 * Builds the sports guide section as a SubMenuController fed by SportsVM. Only Ready states yield
 * an option list, and that list is narrowed to OPTION_ALL. That option's page is a
 * GuideShowsController limited to sports shows.
 */
package com.raltania.tablo.mobile.ui.guide

import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.SubMenuController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.viewmodel.common.BreadCrumb
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.SportsVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import io.reactivex.rxjava3.core.Observable

class SportsContentController : SubMenuController() {
    /**
     * This is used only to read the state stream, whose GuideSubMenuVM.State values supply the
     * option list.
     */
    private val viewModel by TabloVMProviderDelegate(SportsVM::class)

    /**
     * OPTION_ALL is the single option mapped to a page. Any other option throws
     * IllegalArgumentException, so the options stream has to keep to what is matched here.
     */
    override fun onCreateControllerForOption(option: SubMenuOption): Controller = when (option) {
        GuideSubMenuVM.OPTION_ALL -> GuideShowsController(
            GuideShowsVM.Config(
                breadcrumb = BreadCrumb("unused"),
                showTypeFilter = GuideShowsVM.ShowTypeFilter.SPORTS
            )
        )

        else -> throw IllegalArgumentException("Unknown option: $option")
    }

    /**
     * Loading and Error emissions are filtered out. Only a Ready state's subMenuOptionList can
     * reach the pager.
     */
    override fun onSubscribeSubMenuOptions(): Observable<List<SubMenuOption>> = viewModel.state
        .filter { it is GuideSubMenuVM.State.Ready }
        .map { (it as GuideSubMenuVM.State.Ready).viewData }
        .map { it.subMenuOptionList }
        // Only the options handled in onCreateControllerForOption get a page (the pager builds its neighbours too).
        .map { options -> options.filter { it == GuideSubMenuVM.OPTION_ALL } }
}
