/*
 * Builds the TV shows sub-menu from TVShowsVM's Ready states. It turns each Ready state into the
 * list of option tabs, and for each tab it creates a GuideShowsController that lists TV shows,
 * either all of them or only premiering ones. Loading and Error states are dropped, so no options
 * are emitted until data is ready.
 */
package com.raltania.tablo.mobile.ui.guide

import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.SubMenuController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.viewmodel.common.BreadCrumb
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.TVShowsVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import io.reactivex.rxjava3.core.Observable

class TVShowsContentController : SubMenuController() {

    private val viewModel: TVShowsVM by TabloVMProviderDelegate(TVShowsVM::class)

    override fun onSubscribeSubMenuOptions(): Observable<List<SubMenuOption>> {
        // The filter lets only Ready states through, so the cast after it cannot fail.
        return viewModel.state
            .filter { it is GuideSubMenuVM.State.Ready }
            .map { it as GuideSubMenuVM.State.Ready }
            .map { it.viewData.subMenuOptionList }
            // Only the options handled in onCreateControllerForOption get a page (the pager builds its neighbours too).
            .map { options -> options.filter { it == GuideSubMenuVM.OPTION_ALL || it == GuideSubMenuVM.OPTION_PREMIERING } }
    }

    /**
     * Any other option throws, so the options emitted by onSubscribeSubMenuOptions must stay
     * within the two cases handled here.
     */
    override fun onCreateControllerForOption(option: SubMenuOption): Controller {
        return when (option) {
            GuideSubMenuVM.OPTION_ALL -> GuideShowsController(
                GuideShowsVM.Config(BreadCrumb("unused"), GuideShowsVM.ShowTypeFilter.TV_SHOWS)
            )
            // Uses the same TV-shows filter as OPTION_ALL, narrowed by the PREMIERING qualifier.
            GuideSubMenuVM.OPTION_PREMIERING -> GuideShowsController(
                GuideShowsVM.Config(
                    BreadCrumb("unused"),
                    GuideShowsVM.ShowTypeFilter.TV_SHOWS,
                    qualifierFilter = GuideShowsVM.QualifierFilter.PREMIERING
                )
            )
            else -> throw IllegalArgumentException("Unknown option: $option")
        }
    }
}
