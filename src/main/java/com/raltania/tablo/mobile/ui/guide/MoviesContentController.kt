/*
 * Backs the Movies sub-menu. Its options come from MoviesVM's state, and choosing an option opens
 * a GuideShowsController. Only Ready states reach the menu, so loading and error states produce no
 * options. Every known option currently builds the same config: a movie filter with a breadcrumb
 * labelled "unused". The chosen option therefore does not change which shows load.
 */
package com.raltania.tablo.mobile.ui.guide

import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.SubMenuController
import com.raltania.tablo.mobile.ui.viewmodel.lazyTabloVM
import com.raltania.tablo.viewmodel.common.BreadCrumb
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.MoviesVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import io.reactivex.rxjava3.core.Observable

/**
 * Displays a list of options for the "Movies" "sub-menu".
 */
class MoviesContentController : SubMenuController() {
    private val viewModel by lazyTabloVM<MoviesVM>()

    override fun onCreateControllerForOption(option: SubMenuOption): Controller {
        // Option ids are matched as strings against GuideSubMenuVM constants, plus one literal for
        // movie rating. Any other id throws IllegalArgumentException naming the option.
        return when (option.id) {
            GuideSubMenuVM.OPTION_ID_ALL -> {
                GuideShowsController(
                    GuideShowsVM.Config(
                        showTypeFilter = GuideShowsVM.ShowTypeFilter.MOVIES,
                        breadcrumb = BreadCrumb("unused")
                    )
                )
            }
            GuideSubMenuVM.OPTION_ID_GENRE -> {
                GuideShowsController(
                    GuideShowsVM.Config(
                        showTypeFilter = GuideShowsVM.ShowTypeFilter.MOVIES,
                        breadcrumb = BreadCrumb("unused")
                    )
                )
            }
            GuideSubMenuVM.OPTION_ID_CHANNEL -> {
                GuideShowsController(
                    GuideShowsVM.Config(
                        showTypeFilter = GuideShowsVM.ShowTypeFilter.MOVIES,
                        breadcrumb = BreadCrumb("unused")
                    )
                )
            }
            "MoviesVM.OPTION_ID_MOVIE_RATING" -> {
                GuideShowsController(
                    GuideShowsVM.Config(
                        showTypeFilter = GuideShowsVM.ShowTypeFilter.MOVIES,
                        breadcrumb = BreadCrumb("unused")
                    )
                )
            }
            else -> throw IllegalArgumentException("Unknown option: $option")
        }
    }

    /**
     * The cast after the filter cannot fail, because only Ready passes. Each Ready emission yields
     * a new option list for the menu.
     */
    override fun onSubscribeSubMenuOptions(): Observable<List<SubMenuOption>> {
        return viewModel.state
            .filter { it is GuideSubMenuVM.State.Ready }
            .map { it as GuideSubMenuVM.State.Ready }
            .map { it.viewData.subMenuOptionList }
    }
}
