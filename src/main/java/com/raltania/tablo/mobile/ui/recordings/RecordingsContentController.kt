/*
 * Fills the recordings sub-menu and builds the child controller for each option the user picks.
 * The option list is read from the RecordingsVM state stream and is emitted only while that state
 * is Ready. The recent option gets a loading controller. The four category options each get a
 * RecordedShowsController with the matching filter. Any other option throws.
 */
package com.raltania.tablo.mobile.ui.recordings

import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.LoadingController
import com.raltania.tablo.mobile.ui.common.SubMenuController
import com.raltania.tablo.mobile.ui.recordings.shows.RecordedShowsController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption
import com.raltania.tablo.viewmodel.recordings.RecordingsVM
import com.raltania.tablo.viewmodel.recordings.shows.RecordedShowsVM

import io.reactivex.rxjava3.core.Observable

import timber.log.Timber

class RecordingsContentController : SubMenuController() {

    private val viewModel by TabloVMProviderDelegate(RecordingsVM::class)

    override fun onCreateControllerForOption(option: SubMenuOption): Controller = when (option) {
        RecordingsVM.OPTION_RECENT -> {
            LoadingController("Recordings OPTION_RECENT")
        }
        RecordingsVM.OPTION_ALL,
        RecordingsVM.OPTION_TV_SHOWS,
        RecordingsVM.OPTION_MOVIES,
        RecordingsVM.OPTION_SPORTS -> {
            RecordedShowsController(filterOptionForSubMenuOption(option))
        }
        else -> {
            // An option outside the five handled above fails at once instead of showing an empty
            // page.
            throw IllegalArgumentException("Unknown option: $option")
        }
    }

    override fun onSubscribeSubMenuOptions(): Observable<List<SubMenuOption>> {
        // Loading and Error states are dropped, so subscribers get nothing until the view model is
        // Ready, and then one option list for each Ready emission.
        return viewModel
            .state
            .filter { it is RecordingsVM.State.Ready }
            .map { it as RecordingsVM.State.Ready }
            .map { it.viewData.subMenuOptionList }
    }

    private fun filterOptionForSubMenuOption(option: SubMenuOption): RecordedShowsVM.FilterOption {
        return when (option) {
            RecordingsVM.OPTION_ALL -> RecordedShowsVM.FilterOption.ALL
            RecordingsVM.OPTION_TV_SHOWS -> RecordedShowsVM.FilterOption.TV_SHOWS
            RecordingsVM.OPTION_MOVIES -> RecordedShowsVM.FilterOption.MOVIES
            RecordingsVM.OPTION_SPORTS -> RecordedShowsVM.FilterOption.SPORTS
            else -> {
                // onCreateControllerForOption calls this only with the four category options, so
                // this fallback is reached only from other callers.
                Timber.w("filterOptionForSubMenuOption(): Unrecognised SubMenuOption: $option, defaulting to RecordedShowsVM.FilterOption.ALL")
                RecordedShowsVM.FilterOption.ALL
            }
        }
    }
}
