package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.leanback.ui.common.dialog.DatePickerDialog
import com.raltania.tablo.model.objects.guide.GuideManualProgramConfig
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import java.util.Calendar
import java.util.Date

/**
 * [DatePickerAction] handles configuration of the "[DatePickerDialog]" used for the underlying
 * "Date Picker" step.
 * @param currentConfig The currently-applicable set of [GuideManualProgramConfig.Once] options used
 * to configure the UI state when initially presented to the user.
 */
internal class DatePickerAction(private val currentConfig: GuideManualProgramConfig.Once) : (DatePickerDialog) -> Unit {
  override fun invoke(dialog: DatePickerDialog) {
    // Configure the generic plumbing of the Date Picker, including:
    //  - Establishing the "Dialog" title
    //  - Preventing the user from choosing a past date
    //  - Initializing the date-picker with information from the "current" configuration
    dialog.title(title = "Choose When to Record")
    // The minimum is taken at the moment the picker is configured, so a dialog left open across
    // midnight keeps the earlier bound.
    dialog.minDate(date = Date())
    // Only year, month and day are overwritten; hour, minute and second keep the current time, and
    // month is passed straight to Calendar, which counts January as 0.
    val dialogDate = Calendar.getInstance().also {
      // Calendar.getInstance uses the default time zone and locale, so the date shown follows the
      // device settings.
      it.set(Calendar.YEAR, currentConfig.year)
      it.set(Calendar.MONTH, currentConfig.month)
      // The default Calendar is lenient, so a day past the month's end rolls into the next month.
      // For example, month 1 with day 30 lands in March.
      it.set(Calendar.DAY_OF_MONTH, currentConfig.dayOfMonth)
    }.time
    dialog.date(date = dialogDate)

    // This change listener reconfigures the caption to include the updated "records on" date.
    dialog.onDateChangedListener = { date ->
      val formattedDate = DisplayFormatter.formattedDate(date, true)
      // The caption is set only from this listener, so until the user changes the date no "Records
      // on" caption is shown.
      dialog.caption = "Records on $formattedDate"
    }
  }
}
