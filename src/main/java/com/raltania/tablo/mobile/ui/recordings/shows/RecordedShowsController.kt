/*
 * Hosts the recorded-shows screen for one FilterOption and swaps its child controller to match the
 * view model's state. The option is kept in the argument Bundle as the enum's name and parsed back
 * when it is first read. It is then passed to lazyTabloVM so the view model is built for that
 * filter. Loading and Ready states get the content grid, and Error gets an error screen whose
 * recover action reloads.
 */
package com.raltania.tablo.mobile.ui.recordings.shows

import android.content.Context
import android.os.Bundle

import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.ErrorController
import com.raltania.tablo.mobile.ui.common.StatefulFrameController
import com.raltania.tablo.mobile.ui.viewmodel.lazyTabloVM
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.recordings.shows.RecordedShowsVM
import com.raltania.tablo.viewmodel.recordings.shows.RecordedShowsVM.FilterOption
import com.raltania.tablo.viewmodel.recordings.shows.RecordedShowsVM.State

/**
 * Controller for the recorded shows UI, filtered by a [FilterOption].
 */
@VMScope(RecordedShowsVM::class)
class RecordedShowsController
constructor(args: Bundle? = null) : StatefulFrameController<State>(args) {

  companion object {
    private const val ARGS_KEY_FILTER_OPTION =
          "RecordedShowsController.ARGS_KEY_FILTER_OPTION"
  }

  // Only the enum name is stored, because a Bundle holds strings. The filterOptionArgument
  // delegate parses it back.
  constructor(filterOption: FilterOption) : this(
    Bundle().apply {
      putString(ARGS_KEY_FILTER_OPTION, filterOption.name)
    }
  )

  // A missing argument falls back to ALL. A stored name is parsed with valueOf, which throws
  // IllegalArgumentException for a name that is not a FilterOption.
  private val filterOptionArgument by stringArgument(
    ARGS_KEY_FILTER_OPTION,
    FilterOption.ALL.name
  ) { FilterOption.valueOf(it) }

  override val viewModel by lazyTabloVM<RecordedShowsVM>(
    filterOptionArgument
  )

  override fun onCreateController(
    context: Context,
    state: State
  ): Controller {
    // Loading and Ready both map to RecordedShowsContentController, which handles both states
    // itself. Error gets a retry that runs viewModel.reloadAction.
    return when (state) {
      is State.Loading,
      is State.Ready -> RecordedShowsContentController()
      is State.Error -> ErrorController.create(
        context = context,
        error = state.error,
        recoverAction = viewModel.reloadAction
      )
      else -> throw IllegalStateException("Unknown RecordedShowsVM.State = $state")
    }
  }
}
