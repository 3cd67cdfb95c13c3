/*
 * Shows the genre list of the guide's sub-menu, and opens a shows guide filtered to the chosen
 * genre. The arguments hold the class used to find a GuideSubMenuVM on the grandparent fragment,
 * plus a parent GuideShowsVM.Config. Ready states are reduced to the child options of the genre
 * entry. Selecting an option copies the parent config with the genre label added to the breadcrumb
 * and a genre filter set.
 */
package com.raltania.tablo.leanback.ui.guide.subfilters

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.raltania.tablo.leanback.ui.common.provider.findTabloViewModel
import com.raltania.tablo.leanback.ui.guide.shows.GuideShowsFragmentLeanback
import com.raltania.tablo.leanback.ui.submenu.SubMenuFragment
import com.raltania.tablo.viewmodel.common.BreadCrumb
import com.raltania.tablo.viewmodel.leanback.guide.GuideGenreMenuOption
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuViewData
import io.reactivex.rxjava3.core.Observable
import kotlin.jvm.kotlin

class GenreFilterShowsFragment : SubMenuFragment() {

    companion object {
        /**
         * The parent [GuideShowsVM.Config] is passed in the arguments and extended for each
         * fragment created from a menu option. Use [create] to get an instance of this Fragment.
         */
        private const val ARGS_KEY_PARENT_CONFIG =
            "GenreFilterShowsFragment.ARGS_KEY_PARENT_CONFIG"

        private const val ARGS_KEY_PARENT_VM_CLASS =
            "GenreFilterShowsFragment.ARGS_KEY_PARENT_VM_CLASS"


        /**
         * Both keys are needed later: the class by viewModel and the config by
         * onCreateFragmentForSubMenuOption.
         */
        fun createArguments(vmClass: Class<out GuideSubMenuVM>, parentConfig: GuideShowsVM.Config): Bundle {
            val args = Bundle()
            args.putSerializable(ARGS_KEY_PARENT_VM_CLASS, vmClass)
            args.putParcelable(ARGS_KEY_PARENT_CONFIG, parentConfig)

            return args
        }

        fun create(vmClass: Class<out GuideSubMenuVM>, parentConfig: GuideShowsVM.Config): GenreFilterShowsFragment {
            return GenreFilterShowsFragment().also {
                it.arguments = createArguments(vmClass, parentConfig)
            }
        }
    }

    /**
     * Created on first use. It throws if the arguments lack the class or if no grandparent
     * fragment supplies a matching view model.
     */
    private val viewModel: GuideSubMenuVM by lazy {
        val parentVmClass = arguments?.getSerializable(ARGS_KEY_PARENT_VM_CLASS) as? Class<*>
            ?: throw IllegalArgumentException("Failed to get parent vm class from args")

        parentFragment?.parentFragment?.findTabloViewModel<GuideSubMenuVM>(parentVmClass.kotlin)
            ?: throw IllegalStateException("Failed to retrieve parent GuideSubMenuVM")
    }

    /**
     * Emits only for Ready states. A missing genre entry ends the stream with an error instead of
     * showing an empty menu.
     */
    override fun onSubscribeViewData(): Observable<SubMenuViewData> {
        return viewModel.state
            .filter { it is GuideSubMenuVM.State.Ready }
            .cast(GuideSubMenuVM.State.Ready::class.java)
            .map { readyState ->
                val genreCategory = readyState.viewData.subMenuOptionList
                    .firstOrNull { it.id == GuideSubMenuVM.OPTION_ID_GENRE }
                    ?: throw IndexOutOfBoundsException("Could not find Genre menu option. This should never happen.")
                SubMenuViewData(optionList = genreCategory.childOptions)
            }
    }

    /**
     * Options that are not GuideGenreMenuOption instances throw, since a genre is needed to build
     * the filter.
     */
    override fun onCreateFragmentForSubMenuOption(option: SubMenuOption): Fragment {
        val parentConfig = arguments?.getParcelable<GuideShowsVM.Config>(ARGS_KEY_PARENT_CONFIG)
            ?: throw IllegalStateException("Parent config was not provided.")

        val genreOption = option as? GuideGenreMenuOption
            ?: throw IllegalStateException("Selected option is not a GuideChannelMenuOption. This should never happen.")

        // The option's label is appended as it is, so a parent breadcrumb of two crumbs becomes
        // three, ending with the genre label.
        val newBreadcrumb = parentConfig.breadcrumb.let {
            BreadCrumb(
                it.crumbs + genreOption.label
            )
        }

        // Other config fields, including any channel filter set higher up, carry over unchanged.
        val newConfig = parentConfig.copy(
            breadcrumb = newBreadcrumb,
            genreFilter = GuideShowsVM.GenreFilter(genreOption.genre)
        )

        return GuideShowsFragmentLeanback.create(newConfig)
    }
}
