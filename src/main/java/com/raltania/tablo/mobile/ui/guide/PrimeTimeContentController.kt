/*
 * Builds the pages of the prime-time guide section as a SubMenuController.
 * onSubscribeSubMenuOptions turns each Ready state of PrimeTimeVM into the list of options to
 * show. onCreateControllerForOption turns each of those options into a page.
 */
package com.raltania.tablo.mobile.ui.guide

import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.SubMenuController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.viewmodel.common.BreadCrumb
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.PrimeTimeVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import io.reactivex.rxjava3.core.Observable

class PrimeTimeContentController : SubMenuController() {
    /**
     * This is read only by onSubscribeSubMenuOptions. Options are matched against GuideSubMenuVM
     * constants because PrimeTimeVM emits GuideSubMenuVM.State.
     */
    private val viewModel by TabloVMProviderDelegate(PrimeTimeVM::class)

    /**
     * OPTION_ALL becomes a GuideShowsController limited to PRIMETIME shows. Any other option
     * throws IllegalArgumentException.
     */
    override fun onCreateControllerForOption(option: SubMenuOption): Controller = when (option) {
        GuideSubMenuVM.OPTION_ALL -> GuideShowsController(
            GuideShowsVM.Config(
                breadcrumb = BreadCrumb("unused"),
                showTypeFilter = GuideShowsVM.ShowTypeFilter.PRIMETIME
            )
        )

        else -> throw IllegalArgumentException("Unknown option: $option")
    }

    /**
     * Loading and Error states are dropped, so a new option list goes out only when a Ready state
     * arrives.
     */
    override fun onSubscribeSubMenuOptions(): Observable<List<SubMenuOption>> = viewModel.state
        .filter { it is GuideSubMenuVM.State.Ready }
        .map { (it as GuideSubMenuVM.State.Ready).viewData }
        .map { it.subMenuOptionList }
        // Only the options handled in onCreateControllerForOption get a page (the pager builds its neighbours too).
        .map { options -> options.filter { it == GuideSubMenuVM.OPTION_ALL } }
}
