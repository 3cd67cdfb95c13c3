/*
 * Builds the prime-time sub-menu and the content fragment for each chosen option, in the same way
 * as the movies version but backed by PrimeTimeVM. Only Ready states from the view model produce
 * sub-menu option lists. Only two option ids are handled: "All", which opens a show list, and
 * channel, which opens a channel filter. Both use the PRIMETIME show-type filter under a "Prime
 * Time" breadcrumb.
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
import com.raltania.tablo.viewmodel.leanback.guide.PrimeTimeVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuViewData

import io.reactivex.rxjava3.core.Observable

class PrimeTimeContentFragment : SubMenuFragment() {

    private val viewModel: PrimeTimeVM by TabloViewModelProviderDelegate(PrimeTimeVM::class)

    override fun onSubscribeViewData(): Observable<SubMenuViewData> {
        // Loading and Error states are filtered out, so only Ready states reach the sub-menu. Each
        // Ready yields fresh SubMenuViewData holding only its option list.
        return viewModel.state
                .filter { it is GuideSubMenuVM.State.Ready }
                .map { it as GuideSubMenuVM.State.Ready }
                .map { it.viewData }
                .map { SubMenuViewData(it.subMenuOptionList) }
    }

    override fun onCreateFragmentForSubMenuOption(option: SubMenuOption): Fragment {
        // Genre and rating ids are not matched here, so an option with either id from the view
        // model would throw IllegalStateException.
        return when (option.id) {
            GuideSubMenuVM.OPTION_ID_ALL ->
                GuideShowsFragmentLeanback
                        .create(GuideShowsVM.Config(BreadCrumb("Prime Time", "All"), GuideShowsVM.ShowTypeFilter.PRIMETIME))
            GuideSubMenuVM.OPTION_ID_CHANNEL ->
                ChannelFilterShowsFragment.create(
                        PrimeTimeVM::class.java,
                        GuideShowsVM.Config(BreadCrumb("Prime Time", "Channels"), GuideShowsVM.ShowTypeFilter.PRIMETIME)
                )
            else -> throw IllegalStateException("Unknown option: $option")
        }
    }

    companion object {

        /**
         * An empty Bundle, since this fragment takes no arguments.
         */
        fun createArguments(): Bundle {
            return Bundle()
        }

        /**
         * Factory that sets the empty arguments bundle on a new instance.
         */
        fun create(): PrimeTimeContentFragment {
            return PrimeTimeContentFragment().apply {
                arguments = createArguments()
            }
        }
    }
}
