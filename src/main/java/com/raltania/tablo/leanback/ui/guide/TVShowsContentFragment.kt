/*
 * Builds the content pane of the TV Shows sub-tab. It turns each Ready state of TVShowsVM into the
 * option list that the SubMenuFragment base shows. When the base asks for an option's fragment, it
 * creates one. Each option gets a GuideShowsVM.Config with the TV_SHOWS show-type filter and a
 * breadcrumb. All and Premiering open a shows list directly, while Genre and Channel open filter
 * fragments that also receive TVShowsVM's class.
 */
package com.raltania.tablo.leanback.ui.guide

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.guide.shows.GuideShowsFragmentLeanback
import com.raltania.tablo.leanback.ui.guide.subfilters.ChannelFilterShowsFragment
import com.raltania.tablo.leanback.ui.guide.subfilters.GenreFilterShowsFragment
import com.raltania.tablo.leanback.ui.submenu.SubMenuFragment
import com.raltania.tablo.viewmodel.common.BreadCrumb
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.TVShowsVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuViewData
import io.reactivex.rxjava3.core.Observable

class TVShowsContentFragment : SubMenuFragment() {

    private val viewModel: TVShowsVM by TabloViewModelProviderDelegate(TVShowsVM::class)

    /**
     * Loading and Error states are dropped, so the base only receives option lists built from
     * Ready states, and the cast that follows the filter cannot fail.
     */
    override fun onSubscribeViewData(): Observable<SubMenuViewData> {
        return viewModel
            .state
            .filter { it is GuideSubMenuVM.State.Ready }
            .map { it as GuideSubMenuVM.State.Ready }
            .map { it.viewData }
            .map { viewData ->
                SubMenuViewData(
                    optionList = viewData.subMenuOptionList
                )
            }
    }

    /**
     * Every branch uses the TV_SHOWS show-type filter. Only the breadcrumb's second part differs,
     * plus a qualifier for Premiering. An option id that matches none of the four constants
     * throws, so any new option in GuideSubMenuVM needs its own branch here.
     */
    override fun onCreateFragmentForSubMenuOption(option: SubMenuOption): Fragment {
        return when (option.id) {
            GuideSubMenuVM.OPTION_ID_ALL -> {
                GuideShowsFragmentLeanback.create(
                    GuideShowsVM.Config(
                        breadcrumb = BreadCrumb("TV Shows", "All"),
                        showTypeFilter = GuideShowsVM.ShowTypeFilter.TV_SHOWS
                    )
                )
            }
            // Same as All except for the PREMIERING qualifier, which narrows the TV shows list
            // further.
            GuideSubMenuVM.OPTION_ID_PREMIERING -> {
                GuideShowsFragmentLeanback.create(
                    GuideShowsVM.Config(
                        breadcrumb = BreadCrumb("TV Shows", "Premiering"),
                        showTypeFilter = GuideShowsVM.ShowTypeFilter.TV_SHOWS,
                        qualifierFilter = GuideShowsVM.QualifierFilter.PREMIERING
                    )
                )
            }
            GuideSubMenuVM.OPTION_ID_GENRE -> {
                // Genre and Channel pass the Config as a parent config together with TVShowsVM's
                // class, rather than building the shows list here.
                GenreFilterShowsFragment.create(
                    vmClass = TVShowsVM::class.java,
                    parentConfig = GuideShowsVM.Config(
                        breadcrumb = BreadCrumb("TV Shows", "Genres"),
                        showTypeFilter = GuideShowsVM.ShowTypeFilter.TV_SHOWS
                    )
                )
            }
            GuideSubMenuVM.OPTION_ID_CHANNEL -> {
                ChannelFilterShowsFragment.create(
                    vmClass = TVShowsVM::class.java,
                    parentConfig = GuideShowsVM.Config(
                        breadcrumb = BreadCrumb("TV Shows", "Channels"),
                        showTypeFilter = GuideShowsVM.ShowTypeFilter.TV_SHOWS
                    )
                )
            }
            else -> throw IllegalStateException("Unknown option: $option")
        }
    }

    companion object {
        fun create(): TVShowsContentFragment {
            return TVShowsContentFragment().apply {
                arguments = createArguments()
            }
        }

        /**
         * The Bundle carries no values; create() still sets it as the fragment's arguments.
         */
        fun createArguments(): Bundle {
            return Bundle()
        }
    }
}
