package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM
import io.reactivex.rxjava3.core.Observable

/**
 * [ChannelDialogAction] produces [SelectItemDialog] instances that handle presentation of the
 * list of [ChannelItem]s representing channels that can be recorded.
 * @param context The [Context] from which the UI is presented.
 * @param title The title used for the presented dialog UI.
 * @param message The message used for the presented dialog UI.
 * @param fragment The [ManualProgramEditorContentFragment] used to build the [ChannelItem]s.
 */
internal class ChannelDialogAction(private val context: Context,
                                      private val title: String,
                                      private val message: String,
                                      private val fragment: ManualProgramEditorContentFragment) :
    (ManualProgramEditorVM.State.Ready) -> Observable<SelectItemDialog.SelectableItem> {

  /**
   * A new SelectItemDialog is built on every call, so each subscription presents its own dialog.
   */
  override fun invoke(state: ManualProgramEditorVM.State.Ready): Observable<SelectItemDialog.SelectableItem> {
    // The callback below performs the setup required to properly initialize the host
    // [SelectItemDialog].
    return SelectItemDialog(context).rxSelect {
      // The lambda runs with the dialog as receiver; naming it only makes the following calls
      // explicit.
      val dialog = this
      // Configure the [dialog] to produce a "Select Channel" presentation with proper configuration.
      // First, configure the title and message.
      dialog.title(title = title)
      // Title and message come from the constructor, so every dialog this action builds shows the
      // same text whatever the state holds.
      dialog.message(message = message)

      // Provide the user with the list of available channels and initialize the UI to show the
      // "selected" channel.
      dialog.items = state.channels.map { ManualProgramEditorContentFragment.makeChannelItem(fragment, context, it) }
      // The selected channel is rebuilt through the same factory as the list, so it is an equal
      // ChannelItem rather than the same instance; if selectedChannel is not in state.channels,
      // nothing in the list matches it.
      dialog.selectedItems = listOf(ManualProgramEditorContentFragment.makeChannelItem(fragment, context, state.selectedChannel))
    }
  }
}
