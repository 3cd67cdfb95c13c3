/*
 * Builds the sports guide's sub-menu on top of SubMenuFragment. It turns SportsVM's Ready states
 * into SubMenuViewData, carrying only the option list. It also maps each chosen option to a child
 * fragment. The "all" option opens a shows list limited to sports, with the breadcrumb Sports /
 * All. The "channel" option opens a channel-filter screen that receives SportsVM's class and a
 * sports-filtered config with the breadcrumb Sports / Channels.
 */
package com.raltania.tablo.leanback.ui.guide

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.guide.shows.GuideShowsFragmentLeanback
import com.raltania.tablo.leanback.ui.guide.subfilters.ChannelFilterShowsFragment
import com.raltania.tablo.leanback.ui.submenu.SubMenuFragment
import com.raltania.tablo.viewmodel.common.BreadCrumb
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.SportsVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuViewData
import io.reactivex.rxjava3.core.Observable

class SportsContentFragment : SubMenuFragment() {
    companion object {
        fun createArguments(
        ) = Bundle()

        fun create() = SportsContentFragment().apply {
            arguments = createArguments()
        }
    }

    /**
     * Only the state stream is read here; this class never calls load or unload.
     */
    private val viewModel by TabloViewModelProviderDelegate(SportsVM::class)

    override fun onSubscribeViewData(): Observable<SubMenuViewData> {
        // Loading and Error states are dropped, so the menu only gets data once it is ready. The
        // filter guarantees that the cast in the next step cannot fail.
        return viewModel.state
            .filter { state -> state is GuideSubMenuVM.State.Ready }
            .map { state -> state as GuideSubMenuVM.State.Ready }
            .map { state -> state.viewData }
            .map { viewData ->
                SubMenuViewData(viewData.subMenuOptionList)
            }
    }

    override fun onCreateFragmentForSubMenuOption(option: SubMenuOption): Fragment {
        // Options are matched by id against the GuideSubMenuVM constants. Any other id throws
        // IllegalStateException, which names the whole option.
        return when (option.id) {
            GuideSubMenuVM.OPTION_ID_ALL -> {
                // Both branches use the SPORTS show-type filter and differ only in the second
                // breadcrumb part and the fragment that opens.
                GuideShowsFragmentLeanback.create(
                    config = GuideShowsVM.Config(
                        breadcrumb = BreadCrumb(
                            "Sports",
                            "All",
                        ),
                        showTypeFilter = GuideShowsVM.ShowTypeFilter.SPORTS
                    )
                )
            }
            GuideSubMenuVM.OPTION_ID_CHANNEL -> {
                // This config is not opened directly. It is handed to the channel-filter screen as
                // its parentConfig.
                val config = GuideShowsVM.Config(
                    breadcrumb = BreadCrumb(
                        "Sports",
                        "Channels",
                    ),
                    showTypeFilter = GuideShowsVM.ShowTypeFilter.SPORTS
                )
                ChannelFilterShowsFragment.create(
                    vmClass = SportsVM::class.java,
                    parentConfig = config
                )
            }
            else -> throw IllegalStateException("Unknown option: $option")
        }
    }
}
