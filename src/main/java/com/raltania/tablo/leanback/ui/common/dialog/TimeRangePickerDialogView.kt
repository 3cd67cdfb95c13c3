/*
 * Holds a title, a message, a caption and two leanback time pickers for the start and end of a
 * time range. Its properties read and write the inflated child views directly. The activated state
 * marks which picker is current: the start picker begins activated, clicking it hands activation
 * and focus to the end picker, and focus moves between the pickers carry activation along.
 * Inflation runs in the first init block so the child views exist before the second init block
 * uses them.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.leanback.widget.picker.TimePicker
import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.findFirstParentWithType
import com.raltania.tablo.ui.findView

@Suppress("MemberVisibilityCanBePrivate")
class TimeRangePickerDialogView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {
    init {
        inflate(context, R.layout.leanback_view_styled_time_range_picker_dialog, this)
    }

    private val titleView: TextView by findView(R.id.title)
    private val messageView: TextView by findView(R.id.message)
    private val captionView: TextView by findView(R.id.caption)
    internal val startTimeView: TimePickerLeanback by findView(R.id.startTime)
    internal val endTimeView: TimePickerLeanback by findView(R.id.endTime)

    var title: CharSequence
        get() = titleView.text
        set(value) {
            titleView.text = value
        }

    var message: CharSequence
        get() = messageView.text
        set(value) {
            messageView.text = value
            // A blank value such as "  " hides the view, so no empty row takes up space.
            messageView.isVisible = value.isNotBlank()
        }

    var caption: CharSequence
        get() = captionView.text
        set(value) {
            captionView.text = value
            captionView.isVisible = value.isNotBlank()
        }

    var startHour: Int
        get() = startTimeView.hour
        set(value) {
            startTimeView.hour = value
        }

    var startMinute: Int
        get() = startTimeView.minute
        set(value) {
            startTimeView.minute = value
        }

    var endHour: Int
        get() = endTimeView.hour
        set(value) {
            endTimeView.hour = value
        }

    var endMinute: Int
        get() = endTimeView.minute
        set(value) {
            endTimeView.minute = value
        }

    var is24Hour: Boolean
        get() = startTimeView.is24Hour
        set(value) {
            // The getter reads only the start picker, so the setter writes both to keep them
            // matching.
            startTimeView.setIs24Hour(value)
            endTimeView.setIs24Hour(value)
        }

    var allowPastTime: Boolean
        get() = startTimeView.allowPastTime
        set(value) {
            // Only the start picker gets this flag, and the getter reads it back from there.
            startTimeView.allowPastTime = value
        }

    val startIsPm: Boolean
        get() = startTimeView.isPm

    val endIsPm: Boolean
        get() = endTimeView.isPm

    /**
     * Setting this replaces any click listener already on the end picker, and null removes it.
     */
    var onEndTimeClickedListener: (() -> Unit)? = null
        set(value) {
            field = value
            if (value != null) {
                endTimeView.setOnClickListener { value() }
            } else {
                endTimeView.setOnClickListener(null)
            }
        }

    init {
        startTimeView.isActivated = true
        endTimeView.isActivated = false

        // Clicking the start picker confirms it, then deactivates it and moves activation and
        // focus to the end picker.
        startTimeView.setOnClickListener {
            startTimeView.isActivated = false
            endTimeView.isActivated = true
            endTimeView.requestFocus(View.FOCUS_RIGHT)
        }
    }

    // Moves the activated state along when focus crosses from one time picker to the other.
    override fun focusSearch(focused: View?, direction: Int): View? {
        // The focused view may be a column inside a picker, so the search walks up to the
        // enclosing TimePicker.
        val picker: TimePicker? = focused?.findFirstParentWithType(TimePicker::class.java)
        // When focus is not inside a picker, the default search result is returned unchanged.
        if (picker == null) {
            return super.focusSearch(focused, direction)
        }
        val result = super.focusSearch(focused, direction)
        val target: TimePicker? = result?.findFirstParentWithType(TimePicker::class.java)
        if (target == null) {
            return result
        }
        // Moving between columns of the same picker leaves activation alone, while moving from the
        // start hour to the end hour swaps it.
        if (picker !== target) {
            picker.isActivated = false
            target.isActivated = true
        }
        return result
    }
}
