/*
 * Fills the confirmation dialog shown after a manual program is saved. The dialog gets a title and
 * an HTML message with the program title, its time range, and either the one-time date or the
 * recurring days formatted by the fragment. It also gets a fixed size and two items, with focus on
 * OK.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.model.objects.guide.GuideManualProgram
import com.raltania.tablo.model.objects.guide.GuideManualProgramConfig
import com.raltania.tablo.ui.dpToPx
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import java.util.Calendar

internal class SaveSelectionAction(val program: GuideManualProgram, val fragment: ManualProgramEditorContentFragment, val context: Context, val optionShowDetails: SelectItemDialog.GenericSelectableItem, val optionOk: SelectItemDialog.GenericSelectableItem) : (SelectItemDialog) -> Unit
{
    override fun invoke(dialog: SelectItemDialog)
    {
        // Only the hour and minute are set on today's calendar, and seconds and milliseconds keep
        // their current values. The result is used only to format the start of the range.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, program.programConfig.hour)
            set(Calendar.MINUTE, program.programConfig.minute)
        }
        
        // For example, hour 20, minute 0 and durationMs 3,600,000 give a range from 20:00 to
        // 21:00; the exact text comes from DisplayFormatter.
        val recordRange = DisplayFormatter.formattedTimeRange(cal.time, program.programConfig.durationMs)
        
        val recordTypeDescription = when(val config = program.programConfig)
        {
            is GuideManualProgramConfig.Once ->
            {
                // config.month goes straight into Calendar.MONTH, which is zero-based, so a value
                // of 0 means January.
                val c = Calendar
                    .getInstance()
                    .apply {
                        set(Calendar.YEAR, config.year)
                        set(Calendar.MONTH, config.month)
                        set(Calendar.DAY_OF_MONTH, config.dayOfMonth)
                        set(Calendar.HOUR_OF_DAY, config.hour)
                        set(Calendar.MINUTE, config.minute)
                    }

                DisplayFormatter.formattedDate(c.time, true)
            }

            is GuideManualProgramConfig.Recurring -> fragment.formatDays(config.days)
        }

        dialog.title(title = "Program Scheduled")
        // The message uses inline strong and br markup around the title, the range and the date or
        // days text.
        dialog.message(message = "<strong>${program.title}</strong> has been scheduled to record from <br/><strong>$recordRange</strong> on <strong>$recordTypeDescription</strong>.<br/>")
        // The sizes are given in dp (350 high, 550 wide) and converted to pixels for this
        // display's density.
        dialog.height(px = context.dpToPx(350).toFloat())
        dialog.width(px = context.dpToPx(550).toFloat())

        // SaveResultHandler compares the selection against these same instances, so the dialog
        // must be given the very objects that handler holds.
        dialog.items = listOf(optionShowDetails, optionOk)

        // Focus starts on OK, so confirming without moving selects OK rather than the details
        // option.
        dialog.requestItemFocus(optionOk)
    }
}
