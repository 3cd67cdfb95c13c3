/*
 * Shows the channel list of the guide's sub-menu, and opens a shows guide filtered to the chosen
 * channel. The arguments carry two things: the class used to find a GuideSubMenuVM on the
 * grandparent fragment, and a parent GuideShowsVM.Config. Each Ready state from that view model is
 * reduced to the child options of its channel entry. Picking an option copies the parent config
 * with one more breadcrumb and a channel filter. The first selection prefers a channel path saved
 * in GlobalPreferences, and that saved path is cleared once an option's content changes.
 */
package com.raltania.tablo.leanback.ui.guide.subfilters

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.raltania.tablo.leanback.ui.common.provider.findTabloViewModel
import com.raltania.tablo.leanback.ui.guide.shows.GuideShowsFragmentLeanback
import com.raltania.tablo.leanback.ui.submenu.SubMenuFragment
import com.raltania.tablo.model.preferences.GlobalPreferences
import com.raltania.tablo.viewmodel.common.BreadCrumb
import com.raltania.tablo.viewmodel.leanback.guide.GuideChannelMenuOption
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuViewData
import com.raltania.tablo.viewmodel.localization.LocalizedString
import io.reactivex.rxjava3.core.Observable
import kotlin.jvm.kotlin

class ChannelFilterShowsFragment : SubMenuFragment() {

    companion object {
        /**
         * The parent [GuideShowsVM.Config] is passed in the arguments and extended for each
         * fragment created from a menu option. Use [create] to get an instance of this Fragment.
         */
        private const val ARGS_KEY_PARENT_CONFIG =
                "ChannelFilterShowsFragment.ARGS_KEY_PARENT_CONFIG"

        /**
         * Holds the view model class as a Serializable, so the lazy viewModel lookup can find it
         * again after the fragment is recreated.
         */
        private const val ARGS_KEY_PARENT_VM_CLASS =
                "ChannelFilterShowsFragment.ARGS_KEY_PARENT_VM_CLASS"


        /**
         * Both keys written here are read back later, so a fragment built without these arguments
         * fails when its view model or config is first used.
         */
        fun createArguments(vmClass: Class<out GuideSubMenuVM>, parentConfig: GuideShowsVM.Config): Bundle {
            val args = Bundle()
            args.putSerializable(ARGS_KEY_PARENT_VM_CLASS, vmClass)
            args.putParcelable(ARGS_KEY_PARENT_CONFIG, parentConfig)

            return args
        }

        fun create(vmClass: Class<out GuideSubMenuVM>, parentConfig: GuideShowsVM.Config): ChannelFilterShowsFragment {
            return ChannelFilterShowsFragment().also {
                it.arguments = createArguments(vmClass, parentConfig)
            }
        }
    }

    /**
     * Resolved on first access, which needs the arguments to be set and the fragment to sit two
     * levels below the fragment that owns the view model; otherwise it throws instead of returning
     * null.
     */
    private val viewModel: GuideSubMenuVM by lazy {
        val parentVmClass = arguments?.getSerializable(ARGS_KEY_PARENT_VM_CLASS) as? Class<*>
                ?: throw IllegalArgumentException("Failed to get parent vm class from args")

        parentFragment?.parentFragment?.findTabloViewModel<GuideSubMenuVM>(parentVmClass.kotlin)
            ?: throw IllegalStateException("Failed to retrieve parent GuideSubMenuVM")
    }

    /**
     * Non-Ready states are dropped, so nothing is shown until the view model is Ready. A Ready
     * state without a channel entry turns into an error on this stream.
     */
    override fun onSubscribeViewData(): Observable<SubMenuViewData> {
        return viewModel.state
            .filter { it is GuideSubMenuVM.State.Ready }
            .cast(GuideSubMenuVM.State.Ready::class.java)
            .map { readyState ->
                val channelCategory = readyState.viewData.subMenuOptionList
                    .firstOrNull { it.id == GuideSubMenuVM.OPTION_ID_CHANNEL }
                    ?: throw IndexOutOfBoundsException("Could not find Channel filter option. This should never happen.")
                // Only the channels under the channel category become this menu's options; the
                // other categories are ignored.
                SubMenuViewData(optionList = channelCategory.childOptions)
        }
    }

    /**
     * The parent config is read from the arguments again on each call, so every child config
     * starts from the same base.
     */
    override fun onCreateFragmentForSubMenuOption(option: SubMenuOption): Fragment {
        val parentConfig = arguments?.getParcelable<GuideShowsVM.Config>(ARGS_KEY_PARENT_CONFIG)
            ?: throw IllegalStateException("Parent config was not provided.")

        val channelOption = option as? GuideChannelMenuOption
            ?: throw IllegalStateException("Selected option is not a GuideChannelMenuOption. This should never happen.")

        // If the parent crumbs hold two entries and the channel number is 5.1, the new breadcrumb
        // holds three, ending in 5.1.
        val newBreadcrumb = parentConfig.breadcrumb.let {
            BreadCrumb(
                it.crumbs + LocalizedString(channelOption.channelNumber)
            )
        }

        // The copy keeps every other field of the parent config, such as any genre filter, and
        // replaces only the breadcrumb and the channel filter.
        val newConfig = parentConfig.copy(
            breadcrumb = newBreadcrumb,
            channelFilter = GuideShowsVM.ChannelFilter(channelOption.channelPath)
        )

        return GuideShowsFragmentLeanback.create(newConfig)
    }

    /**
     * Falls back to the superclass choice unless the saved channel path equals the id of one of
     * the given options.
     */
    override fun onSelectInitialOption(options: List<SubMenuOption>): SubMenuOption? {
        val defaultOption = super.onSelectInitialOption(options)

        // try to find other options
        val recentlyInteractedChannelPath = GlobalPreferences.get().readString("com.raltania.tablo.model.preferences.GlobalPreferences.RECENTLY_INTERACTED_CHANNEL_PATH", null)
        if (null != recentlyInteractedChannelPath) {
            val match = options.firstOrNull { it.id == recentlyInteractedChannelPath }
            if (null != match) {
                return match
            }
        }

        return defaultOption
    }

    /**
     * Removing the saved path means later initial selections use the default until the path is
     * written again.
     */
    override fun onOptionContentChanged(option: SubMenuOption) {
        super.onOptionContentChanged(option)
        GlobalPreferences.get().removePreference("com.raltania.tablo.model.preferences.GlobalPreferences.RECENTLY_INTERACTED_CHANNEL_PATH")
    }
}
