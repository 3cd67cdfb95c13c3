/*
 * Opens a time-range picker for the manual program being edited and saves the chosen start time
 * and duration through the editor view model. The class is a function from the editor's Ready
 * state to a Completable: the dialog is seeded from that state's program config, and the dialog's
 * result is handed to updateTimeRange through flatMapCompletable. The start and end offered in the
 * picker come from the stored hour, minute and duration, and a past start moves to now when past
 * times are not allowed. While the user edits the range, the caption shows the range's duration as
 * formatted by DisplayFormatter.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context

import com.raltania.tablo.leanback.ui.common.dialog.TimeRangePickerDialog
import com.raltania.tablo.model.kotlin.extensions.time.millisToSeconds
import com.raltania.tablo.model.objects.guide.GuideManualProgramConfig
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM

import io.reactivex.rxjava3.core.Completable

import java.util.Calendar

/**
 * Keeps the context that the dialog is built with and the fragment whose viewModel receives the
 * chosen range.
 */
internal class TimeSelectionAction(
    private val context: Context,
    private val fragment: ManualProgramEditorContentFragment
) : (ManualProgramEditorVM.State.Ready) -> Completable {
    override fun invoke(prevState: ManualProgramEditorVM.State.Ready): Completable {
        val programConfig = prevState.currentConfig.programConfig
        return TimeRangePickerDialog(context)
            .rxShow {
                title(title = "Choose When to Record")
                is24Hour(is24Hour = false)

                // Only hour and minute are replaced, so the date is today and seconds and
                // milliseconds keep their current values.
                var startTime = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, programConfig.hour)
                    set(Calendar.MINUTE, programConfig.minute)
                }

                // Recurring programs always allow past times; a one-time program allows them only
                // when its date, taken at midnight, is later than now.
                val allowPastTime = when (programConfig) {
                    is GuideManualProgramConfig.Recurring -> true
                    is GuideManualProgramConfig.Once -> Calendar.getInstance().run {
                        // Clearing first sets hour, minute and seconds to zero, so a program dated
                        // today counts as not after now.
                        clear()
                        set(
                            Calendar.YEAR,
                            programConfig.year
                        )
                        set(
                            Calendar.MONTH,
                            programConfig.month
                        )
                        set(
                            Calendar.DAY_OF_MONTH,
                            programConfig.dayOfMonth
                        )
                        after(Calendar.getInstance())
                    }
                }
                // The dialog gets the same flag that decides the clamp below, so the picker rule
                // and the starting values agree.
                allowPastTime(allowPastTime)

                // For example, a one-time program dated today at 08:00, opened at 09:15, does not
                // allow past times and starts at 09:15.
                val currentTime = Calendar.getInstance()
                // if past times are not allowed and "Scheduled Time" is earlier than current time - set current time
                if (!allowPastTime && startTime.before(currentTime)) {
                    // A start earlier than now is moved to now, while the duration is kept, so the
                    // end shifts forward too.
                    startTime = currentTime
                }
                // Cloned so that adding the duration leaves startTime unchanged.
                val endTime =
                    startTime.clone() as Calendar
                // The end is start plus duration in whole seconds; for example, a 5400000 ms
                // duration with a 20:00 start gives 21:30, and the end may land on the next day.
                endTime.add(Calendar.SECOND, programConfig.durationMs.millisToSeconds().toInt())

                // Only hour and minute reach the picker; the date part of both calendars goes no
                // further.
                startHour(startTime.get(Calendar.HOUR_OF_DAY))
                startMinute(startTime.get(Calendar.MINUTE))
                endHour(endTime.get(Calendar.HOUR_OF_DAY))
                endMinute(endTime.get(Calendar.MINUTE))
                // Runs on every range change and uses the range's own duration, not the stored
                // one, so the caption follows the user's edits.
                onTimeRangeChangedListener = { range ->
                    val duration: String =
                        DisplayFormatter.formattedIntervalMillisLong(
                            range.durationMs
                        )
                    caption = "Records for $duration"
                }
            }
            .flatMapCompletable {
                // Only the start hour, minute and duration are saved; the date is left as it was.
                fragment.viewModel.updateTimeRange(
                    hour = it.start.hour,
                    minute = it.start.minute,
                    durationMs = it.durationMs
                )
            }
    }

}
