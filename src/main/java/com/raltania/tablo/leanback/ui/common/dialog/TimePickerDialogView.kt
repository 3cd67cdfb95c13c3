/*
 * A FrameLayout that inflates a styled time picker dialog layout and passes its title, message,
 * caption and time settings straight through to the child views. Setting the message or caption to
 * blank text hides that view with GONE, so empty lines take up no space. Clicks on the picker go
 * to an optional listener. Focus that enters this view is sent straight to the picker.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import androidx.leanback.widget.picker.TimePicker

import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.findView

class TimePickerDialogView : FrameLayout {

    private val titleView: TextView by findView(R.id.title)
    private val messageView: TextView by findView(R.id.message)
    private val captionView: TextView by findView(R.id.caption)
    private val timeView: TimePicker by findView(R.id.time)

    /**
     * Each set replaces the picker's click listener, so only the latest callback is wired; null
     * removes it.
     */
    var onTimeClickedListener: (() -> Unit)? = null
        set(value) {
            field = value
            if (value != null) {
                timeView.setOnClickListener { value.invoke() }
            } else {
                timeView.setOnClickListener(null)
            }
        }

    /**
     * Every constructor inflates the same layout into this view, so the child lookups above find
     * their views whichever constructor the framework calls.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.leanback_view_styled_time_picker_dialog, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.leanback_view_styled_time_picker_dialog, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.leanback_view_styled_time_picker_dialog, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, R.layout.leanback_view_styled_time_picker_dialog, this)
    }

    var title: CharSequence
        get() = titleView.text
        set(value) { titleView.text = value }

    var message: CharSequence
        get() = messageView.text
        set(value) {
            messageView.text = value
            // Whitespace-only text such as "  " also counts as blank and hides the message.
            messageView.visibility = if (value.isNotBlank()) VISIBLE else GONE
        }

    var caption: CharSequence
        get() = captionView.text
        set(value) {
            captionView.text = value
            captionView.visibility = if (value.isNotBlank()) VISIBLE else GONE
        }

    /**
     * The getter and setter forward to the picker's hour, which leanback's TimePicker keeps in
     * 24-hour form (0–23) in both display modes.
     */
    var hour: Int
        get() = timeView.hour
        set(value) { timeView.hour = value }

    var minute: Int
        get() = timeView.minute
        set(value) { timeView.minute = value }

    var is24Hour: Boolean
        get() = timeView.is24Hour
        set(value) { timeView.setIs24Hour(value) }

    val isPm: Boolean
        get() = timeView.isPm

    /**
     * Focus entering this view goes to the picker instead of the first focusable child, so D-pad
     * input lands on the time columns; the result is the picker's own answer.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return timeView.requestFocus(direction, previouslyFocusedRect)
    }
}
