/*
 * Presents the child rating options of the movie-rating entry from a parent GuideSubMenuVM as a
 * sub menu, and turns a selected rating into a filtered shows guide. Both required values come
 * from the arguments Bundle: the view model class, used to find the view model on the grandparent
 * fragment, and a GuideShowsVM.Config. onSubscribeViewData waits for a Ready state and lists the
 * rating entry's children. onCreateFragmentForSubMenuOption copies the config with a longer
 * breadcrumb and a new rating filter.
 */
package com.raltania.tablo.leanback.ui.guide.subfilters

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.raltania.tablo.leanback.ui.common.provider.findTabloViewModel
import com.raltania.tablo.leanback.ui.guide.shows.GuideShowsFragmentLeanback
import com.raltania.tablo.leanback.ui.submenu.SubMenuFragment
import com.raltania.tablo.viewmodel.common.BreadCrumb
import com.raltania.tablo.viewmodel.leanback.guide.GuideMovieRatingOption
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuVM
import com.raltania.tablo.viewmodel.leanback.guide.shows.GuideShowsVM
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuViewData
import io.reactivex.rxjava3.core.Observable

/**
 * Sub menu fragment listing the movie rating options.
 *
 * This fragment requires the [ARGS_KEY_PARENT_VM_CLASS] and [ARGS_KEY_PARENT_CONFIG] arguments. The [ARGS_KEY_PARENT_VM_CLASS] is used
 * to retrieve the [GuideSubMenuVM] from its parent's parent fragment. The [ARGS_KEY_PARENT_CONFIG] is used to initialize a new
 * config for the [GuideShowsFragmentLeanback] content which contains an updated [GuideShowsVM.RatingFilter].
 */
class MovieRatingFilterShowsFragment : SubMenuFragment() {

    /**
     * Resolved on first access, not at construction, so the arguments and the fragment hierarchy
     * must be in place by then. A missing class argument throws IllegalArgumentException, and a
     * missing view model throws IllegalStateException.
     */
    private val viewModel: GuideSubMenuVM by lazy {
        val vmClassName =
            arguments?.getSerializable(ARGS_KEY_PARENT_VM_CLASS) as? Class<out GuideSubMenuVM>
                ?: throw IllegalArgumentException("Failed to get parent vm class from args")
        // Looks two levels up, at the parent's parent, not at the direct parent.
        val parent = parentFragment?.parentFragment?.findTabloViewModel<GuideSubMenuVM>(vmClassName.kotlin)

        check(parent != null) {
            "Failed to retrieve parent GuideSubMenuVM"
        }
        parent
    }

    override fun onSubscribeViewData(): Observable<SubMenuViewData> {
        // Non-Ready states are dropped, so nothing is emitted until the parent reaches Ready.
        return viewModel.state.filter { (it is GuideSubMenuVM.State.Ready) }
            .map { it as GuideSubMenuVM.State.Ready }
            .map { viewState ->
                val ratingOption = viewState.viewData.subMenuOptionList.firstOrNull {
                    // The id is matched exactly against this literal; if no option matches, the
                    // exception ends the stream with an error instead of showing an empty menu.
                    it.id == "MoviesVM.OPTION_ID_MOVIE_RATING"
                } ?: throw IndexOutOfBoundsException(
                    "Could not find MovieRating menu option. This should never happen."
                )

                // Only the rating entry's children are listed, so each selection here is one
                // rating choice.
                SubMenuViewData(
                    ratingOption.childOptions
                )
            }
    }

    override fun onCreateFragmentForSubMenuOption(option: SubMenuOption): Fragment {
        val parentConfig =
            arguments?.getParcelable<GuideShowsVM.Config>(ARGS_KEY_PARENT_CONFIG)

        // Throws IllegalStateException if create or createArguments was not used to build the
        // arguments.
        checkNotNull(parentConfig) {
            "Parent config was not provided."
        }

        val ratingOption = option as? GuideMovieRatingOption
        check(ratingOption != null) {
            "Selected option is not a GuideMovieRatingOption. This should never happen."
        }

        // copy keeps all other config fields; for example crumbs [Guide, Movies] with label "PG"
        // become [Guide, Movies, PG], and the filter takes that option's min rating, max rating
        // and unrated flag.
        return GuideShowsFragmentLeanback.create(
            parentConfig.copy(
                /**
                 * update breadcrumb
                 */
                breadcrumb = BreadCrumb(parentConfig.breadcrumb.crumbs + ratingOption.label),
                /**
                 * update rating filter
                 */
                ratingFilter = GuideShowsVM.RatingFilter(
                    ratingOption.minRating,
                    ratingOption.maxRating,
                    ratingOption.allowUnrated
                )
            )
        )
    }

    companion object {
        private const val ARGS_KEY_PARENT_VM_CLASS =
            "MovieRatingFilterShowsFragment.ARGS_KEY_PARENT_VM_CLASS"
        private const val ARGS_KEY_PARENT_CONFIG =
            "MovieRatingFilterShowsFragment.ARGS_KEY_PARENT_CONFIG"

        /**
         * Writes exactly the two values that viewModel and onCreateFragmentForSubMenuOption read
         * back.
         */
        fun createArguments(
            vmClass: Class<out GuideSubMenuVM>,
            parentConfig: GuideShowsVM.Config
        ): Bundle {
            val arguments = Bundle()
            arguments.putSerializable(ARGS_KEY_PARENT_VM_CLASS, vmClass)
            arguments.putParcelable(ARGS_KEY_PARENT_CONFIG, parentConfig)
            return arguments
        }

        fun create(
            vmClass: Class<out GuideSubMenuVM>,
            parentConfig: GuideShowsVM.Config
        ): MovieRatingFilterShowsFragment {
            return MovieRatingFilterShowsFragment().apply {
                arguments = createArguments(vmClass, parentConfig)
            }
        }
    }
}
