/*
 * A leanback TimePicker that restyles its columns and, when past times are not allowed, scrolls
 * them back to the current time whenever a column change would give a moment earlier than now.
 * Every change flows through onColumnValueChanged, which first calls shouldRevertInput. That
 * method reads the pickers' private column indexes by reflection, checks the new value with the
 * matching isValid method and, on rejection, asks adjustToValid to scroll the column views. The
 * parent then applies the change and the listener is called. Any exception during the check is
 * logged, and the change then stands.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.util.AttributeSet
import androidx.leanback.widget.VerticalGridView
import androidx.leanback.widget.picker.Picker
import androidx.leanback.widget.picker.PickerColumn
import androidx.leanback.widget.picker.TimePicker

import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.postDelayed

import java.lang.reflect.Field
import java.util.Calendar

import kotlin.math.max

import timber.log.Timber

class TimePickerLeanback : TimePicker {

    /**
     * Called after every column change, including ones that are about to be scrolled back.
     */
    var onTimeChangedListener: (() -> Unit)? = null

    /**
     * While true every isValid check passes, so no input is ever reverted.
     */
    var allowPastTime = true

    // Private column state of the leanback pickers, read by reflection.
    private val hourColumnIndexField: Field by lazy {
        TimePicker::class.java.getDeclaredField("mColHourIndex").apply { isAccessible = true }
    }

    private val minuteColumnIndexField: Field by lazy {
        TimePicker::class.java.getDeclaredField("mColMinuteIndex").apply { isAccessible = true }
    }

    private val amPmColumnIndexField: Field by lazy {
        TimePicker::class.java.getDeclaredField("mColAmPmIndex").apply { isAccessible = true }
    }

    /**
     * Holds Picker's list of VerticalGridView column views, which adjustToValid scrolls directly.
     */
    private val columnViewsField: Field by lazy {
        Picker::class.java.getDeclaredField("mColumnViews").apply { isAccessible = true }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setColumns(columns: List<PickerColumn>) {
        // leanback 1.0.0 has no setter for the item layout, so its field is set directly.
        Picker::class.java.getDeclaredField("mPickerItemLayoutId").apply { isAccessible = true }.setInt(this, R.layout.leanback_view_time_picker_item)
        // Leanback treats an id of 0 as meaning the item layout itself is the TextView.
        setPickerItemTextViewId(0)
        // Visible and activated counts are equal and the picker is kept activated, so the columns
        // look the same with or without focus.
        setVisibleItemCount(3.5f)
        setActivatedVisibleItemCount(3.5f)
        isActivated = true
        // The layout settings must be set before super.setColumns, which builds the column views
        // from them.
        super.setColumns(columns)
    }

    override fun onColumnValueChanged(columnIndex: Int, newValue: Int) {
        // Runs before super, but the scroll-back it may start is posted, so it happens after the
        // parent has applied the rejected value.
        shouldRevertInput(columnIndex, newValue)
        super.onColumnValueChanged(columnIndex, newValue)
        onTimeChangedListener?.invoke()
    }

    private fun shouldRevertInput(columnIndex: Int, newValue: Int): Boolean {
        try {
            val hourIndex = hourColumnIndexField.get(this) as Int
            val minuteIndex = minuteColumnIndexField.get(this) as Int
            val amPmIndex = amPmColumnIndexField.get(this) as Int
            // Matching uses the indexes read from the picker rather than fixed positions.
            when (columnIndex) {
                hourIndex -> {
                    if (!isValidHour(newValue)) {
                        adjustToValid()
                        return true
                    }
                }
                minuteIndex -> {
                    if (!isValidMinute(newValue)) {
                        adjustToValid()
                        return true
                    }
                }
                amPmIndex -> {
                    if (!isValidAmPm(newValue)) {
                        adjustToValid()
                        return true
                    }
                }
            }
        } catch (e: Throwable) {
            Timber.e(e, "onColumnValueChanged() error = $e")
        }
        return false
    }

    private fun adjustToValid() {
        val columnViews = columnViewsField.get(this) as List<VerticalGridView>
        // Reads the real column indexes, as shouldRevertInput does; there is no AM/PM column in
        // 24-hour mode.
        val hourColumnView = columnViews[hourColumnIndexField.get(this) as Int]
        val minuteColumnView = columnViews[minuteColumnIndexField.get(this) as Int]
        val amPmColumnView = columnViews.getOrNull(amPmColumnIndexField.get(this) as Int)

        val calendar = Calendar.getInstance()

        // In 12-hour mode Calendar.HOUR gives 0–11.
        val hour = calendar.get(if (!is24Hour) Calendar.HOUR else Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        // Positions match the current hour and minute; the 12-hour column runs 1 to 12, so 12
        // o'clock (HOUR 0) is its last row.
        val hourIndex = if (is24Hour) hour else if (hour == 0) 11 else max(0, hour - 1)
        // The minute column's rows run 0 to 59, so the minute is also its row.
        val minuteIndex = minute
        // Calendar AM_PM is 0 for AM, which selects row 0; PM selects row 1.
        val amPmIndex = if (calendar.get(Calendar.AM_PM) == 0) 0 else 1

        postDelayed(1L) {
            hourColumnView.scrollToPosition(hourIndex)
            minuteColumnView.scrollToPosition(minuteIndex)
            amPmColumnView?.scrollToPosition(amPmIndex)
        }
    }

    private fun isValidHour(hour: Int): Boolean {
        // Builds today with the proposed hour and the picker's current minute, keeping the current
        // seconds; e.g. at 14:30:15 in 24-hour mode, hour 13 gives 13:30:15, which is before now
        // and so is rejected unless past times are allowed.
        val newHour = Calendar.getInstance().also { calendar ->
            if (is24Hour) {
                calendar[Calendar.HOUR_OF_DAY] = hour
            } else {
                // Setting HOUR keeps today's AM/PM half.
                calendar[Calendar.HOUR] = hour
            }
            calendar[Calendar.MINUTE] = minute
        }
        val currentDate = Calendar.getInstance()
        return allowPastTime || !newHour.before(currentDate)
    }

    private fun isValidMinute(minute: Int): Boolean {
        val newMinute = Calendar.getInstance().also { calendar ->
            calendar[Calendar.HOUR_OF_DAY] = hour
            calendar[Calendar.MINUTE] = minute
        }
        val currentDate = Calendar.getInstance()
        return allowPastTime || !newMinute.before(currentDate)
    }

    private fun isValidAmPm(amPm: Int): Boolean {
        // A column value of 1 means PM; any other value means AM.
        val isAm = amPm != 1
        val newAmPm = Calendar.getInstance().also { calendar ->
            calendar[Calendar.HOUR_OF_DAY] = hour
            calendar[Calendar.MINUTE] = minute
            calendar[Calendar.AM_PM] = if (isAm) Calendar.AM else Calendar.PM
        }
        val currentDate = Calendar.getInstance()
        return allowPastTime || !newAmPm.before(currentDate)
    }
}
