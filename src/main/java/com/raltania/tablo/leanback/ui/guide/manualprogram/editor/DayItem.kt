package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.model.objects.guide.ManualProgramDay

/**
 * [DayItem] implements the [SelectItemDialog.SelectableItem] interface using [ManualProgramDay]
 * values.
 * @param day The [ManualProgramDay] that the item represents to the more generic dialog types.
 */
internal data class DayItem(val day: ManualProgramDay) : SelectItemDialog.SelectableItem {
  /**
   * The id is the day's id, so two items for the same day share one id.
   */
  override val id: Any get() = day.id

  /**
   * The label is the capitalized id; an empty id gives an empty label.
   */
  override val label: String get() = day.id.capitalize()
}
