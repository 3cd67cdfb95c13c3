/*
 * Builds the movies sub-menu and the content fragment for whichever option is chosen.
 * onSubscribeViewData turns the MoviesVM state stream into sub-menu option lists, and
 * onCreateFragmentForSubMenuOption maps an option id to an "All" show list or a filter fragment.
 * Every fragment it builds gets the MOVIES show-type filter and a breadcrumb rooted at "Movies".
 */
package com.raltania.tablo.leanback.ui.guide

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.guide.shows.GuideShowsFragmentLeanback
import com.raltania.tablo.leanback.ui.guide.subfilters.ChannelFilterShowsFragment
import com.raltania.tablo.leanback.ui.guide.subfilters.GenreFilterShowsFragment
import com.raltania.tablo.leanback.ui.guide.subfilters.MovieRatingFilterShowsFragment
import com.raltania.tablo.leanback.ui.submenu.SubMenuFragment
import com.raltania.tablo.viewmodel.common.BreadCrumb
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.MoviesVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuViewData

import io.reactivex.rxjava3.core.Observable

class MoviesContentFragment : SubMenuFragment() {

    private val viewModel: MoviesVM by TabloViewModelProviderDelegate(MoviesVM::class)

    override fun onSubscribeViewData(): Observable<SubMenuViewData> {
        // Loading and Error states emit nothing here. Each Ready state yields a new
        // SubMenuViewData that takes only the option list from its view data.
        return viewModel.state
                .filter { it is GuideSubMenuVM.State.Ready }
                .map { it as GuideSubMenuVM.State.Ready }
                .map { it.viewData }
                .map { SubMenuViewData(it.subMenuOptionList) }
    }

    override fun onCreateFragmentForSubMenuOption(option: SubMenuOption): Fragment {
        // Ids are compared against fixed constants. An option the view model offers with no branch
        // here throws IllegalStateException, so any new option needs a matching case. The filter
        // fragments also receive MoviesVM's class along with the config.
        return when (option.id) {
            GuideSubMenuVM.OPTION_ID_ALL ->
                GuideShowsFragmentLeanback
                        .create(GuideShowsVM.Config(BreadCrumb("Movies", "All"), GuideShowsVM.ShowTypeFilter.MOVIES))
            GuideSubMenuVM.OPTION_ID_GENRE ->
                GenreFilterShowsFragment.create(
                        MoviesVM::class.java,
                        GuideShowsVM.Config(BreadCrumb("Movies", "Genres"), GuideShowsVM.ShowTypeFilter.MOVIES)
                )
            GuideSubMenuVM.OPTION_ID_CHANNEL ->
                ChannelFilterShowsFragment.create(
                        MoviesVM::class.java,
                        GuideShowsVM.Config(BreadCrumb("Movies", "Channels"), GuideShowsVM.ShowTypeFilter.MOVIES)
                )
            "MoviesVM.OPTION_ID_MOVIE_RATING" ->
                MovieRatingFilterShowsFragment.create(
                        MoviesVM::class.java,
                        GuideShowsVM.Config(BreadCrumb("Movies", "Ratings"), GuideShowsVM.ShowTypeFilter.MOVIES)
                )
            else -> throw IllegalStateException("Unknown option: $option")
        }
    }

    companion object {

        /**
         * The fragment needs no arguments, so this is an empty Bundle.
         */
        fun createArguments(): Bundle {
            return Bundle()
        }

        /**
         * Factory that attaches the empty arguments bundle from createArguments.
         */
        fun create(): MoviesContentFragment {
            return MoviesContentFragment().apply {
                arguments = createArguments()
            }
        }
    }
}
