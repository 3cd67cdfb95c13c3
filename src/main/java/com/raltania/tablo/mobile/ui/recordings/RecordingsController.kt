/*
 * Swaps the frame's child controller to match each RecordingsVM state. Loading shows a spinner,
 * Error shows an error page whose action is the view model's reload action, and Ready shows the
 * recordings sub-menu content.
 */
package com.raltania.tablo.mobile.ui.recordings

import android.content.Context

import com.bluelinelabs.conductor.Controller
import com.raltania.tablo.mobile.ui.common.ErrorController
import com.raltania.tablo.mobile.ui.common.LoadingController
import com.raltania.tablo.mobile.ui.common.StatefulFrameController
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.viewmodel.common.VMScope
import com.raltania.tablo.viewmodel.recordings.RecordingsVM

@VMScope(RecordingsVM::class)
class RecordingsController: StatefulFrameController<RecordingsVM.State>() {

    override val viewModel by TabloVMProviderDelegate(RecordingsVM::class)

    override fun onCreateController(context: Context, state: RecordingsVM.State): Controller = when (state) {
        is RecordingsVM.State.Loading -> {
            LoadingController("Loading Recordings...")
        }
        is RecordingsVM.State.Error -> {
            // Passing reloadAction lets the error page ask the same view model to load again,
            // which moves the state back through Loading.
            ErrorController.create(context, state.error, viewModel.reloadAction)
        }
        is RecordingsVM.State.Ready -> {
            RecordingsContentController()
        }
        else -> {
            // Any state subclass not handled above throws here rather than leaving the frame
            // empty.
            throw IllegalArgumentException("Unknown RecordingsVM.State = $state")
        }
    }
}
