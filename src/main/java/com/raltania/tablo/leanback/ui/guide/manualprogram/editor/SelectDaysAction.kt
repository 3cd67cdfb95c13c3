package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.model.objects.guide.GuideManualProgramConfig
import com.raltania.tablo.model.objects.guide.ManualProgramDay

/**
 * [SelectDaysAction] handles configuration of the [SelectItemDialog] used for the underlying
 * "Select Days" step.
 * @param currentConfig The currently-applicable set of [GuideManualProgramConfig.Recurring] options used
 * to configure the UI state when initially presented to the user.
 */
internal class SelectDaysAction(private val currentConfig: GuideManualProgramConfig.Recurring) : (SelectItemDialog) -> Unit {

  /**
   * Whatever days the config holds are checked. An empty days list opens the dialog with nothing
   * checked.
   */
  override fun invoke(dialog: SelectItemDialog) {
    // Configure the generic plumbing of the "Days Selection" dialog, including:
    //  - Establishing the "Dialog" title
    //  - Providing the user with the set of days available for selection
    //  - Initializing the list of checked items
    dialog.title(title = "Choose When to Record")
    // The list offered is always the whole week, whatever the current config holds.
    dialog.items = ManualProgramDay.entireWeek.map { DayItem(day = it) }
    // Selection is matched against the offered items by DayItem equality, which as a data class
    // compares only the day, so fresh instances here still line up with those above.
    dialog.selectedItems = currentConfig.days.map { DayItem(day = it) }
  }
}
