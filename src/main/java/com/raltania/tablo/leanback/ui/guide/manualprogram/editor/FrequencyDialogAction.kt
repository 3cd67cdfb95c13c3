package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.model.objects.guide.GuideManualProgramConfig
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM
import io.reactivex.rxjava3.core.Observable

/**
 * [FrequencyDialogAction] produces [SelectItemDialog] instances that handle presentation of the
 * record frequency dialog. The frequency dialog offers records for a single date, or for a
 * repeating set of dates.
 * @param context The [Context] from which the UI is presented.
 * @param title The title used for the presented dialog UI.
 * @param itemOnce The [SelectItemDialog.GenericSelectableItem] that represents the record-once option.
 * @param itemRepeating The [SelectItemDialog.GenericSelectableItem] that represents the record-repeating option.
 */
internal class FrequencyDialogAction(private val context: Context,
                                     private val title: String,
                                     private val itemOnce: SelectItemDialog.GenericSelectableItem,
                                     private val itemRepeating: SelectItemDialog.GenericSelectableItem) :
    (ManualProgramEditorVM.State.Ready) -> Observable<SelectItemDialog.SelectableItem> {

  /**
   * Each call builds a new dialog, so every subscription shows its own frequency picker.
   */
  override fun invoke(state: ManualProgramEditorVM.State.Ready): Observable<SelectItemDialog.SelectableItem> {
    return SelectItemDialog(context).rxSelect {
      // itemOnce and itemRepeating are the same instances in items and selectedItems, so the
      // preselection matches them directly.
      val dialog = this
      // Configure the [dialog] to produce a "Select Frequency" presentation with proper configuration.
      // As a first step, assign the frequency-specific title.
      dialog.title(title = title)

      // Configure the underlying UI with the discrete options to present the user when determining
      // the desired record frequency.
      val frequencies = listOf(itemOnce, itemRepeating)
      // The order shown is fixed: record-once first, then repeating.
      dialog.items = frequencies

      // Establish the initial "checked" state of the presented items. This list only ever has one
      // element, which reflects the frequency of the current program config.
      dialog.selectedItems = listOf(when(state.currentConfig.programConfig) {
        is GuideManualProgramConfig.Once -> itemOnce
        is GuideManualProgramConfig.Recurring -> itemRepeating
      })
    }
  }
}
