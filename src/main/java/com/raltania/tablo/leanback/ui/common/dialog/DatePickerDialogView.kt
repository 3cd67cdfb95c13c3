/*
 * Lays out a dialog body from one inflated layout holding a title, an optional message and
 * caption, and a leanback date picker, and forwards its properties to those child views. The
 * message and caption hide themselves when given blank text. The date bounds, the date value and
 * the listeners pass straight to the picker, and focus entering this view is sent to the picker.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.raltania.tablo.leanback.R
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.ui.findView
import java.util.Calendar

class DatePickerDialogView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    // Inflated before the view delegates, since the listener alias reads dateView right away.
    init {
        inflate(context, R.layout.leanback_view_styled_date_picker_dialog, this)
    }

    private val titleView by findView<TextView>(R.id.title)
    private val messageView by findView<TextView>(R.id.message)
    private val captionView by findView<TextView>(R.id.caption)
    internal val dateView by findView<DatePickerLeanback>(R.id.date)

    var title: CharSequence
        get() = titleView.text
        set(value) {
            titleView.text = value
        }

    var message: CharSequence
        get() = messageView.text
        set(value) {
            messageView.text = value
            // Text that is blank or only whitespace collapses the view with GONE so it takes no
            // space, and later non-blank text shows it again.
            messageView.visibility = if (value.isNotBlank()) View.VISIBLE else View.GONE
        }

    var caption: CharSequence
        get() = captionView.text
        set(value) {
            captionView.text = value
            captionView.visibility = if (value.isNotBlank()) View.VISIBLE else View.GONE
        }

    var minDate
        get() = dateView.minDate
        set(value) {
            dateView.minDate = value
        }

    var maxDate
        get() = dateView.maxDate
        set(value) {
            dateView.maxDate = value
        }

    var date
        get() = dateView.date
        set(value) {
            // Splits the millisecond value into year, month and day in the default time zone, so
            // the time of day is dropped; the picker's updateDate also invokes its
            // onDateChangedListener.
            val calendar = Calendar.getInstance().apply { timeInMillis = value }
            dateView.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false)
        }

    var onDateChangedListener by alias(dateView::onDateChangedListener)

    var onDateClickedListener: (() -> Unit)? = null
        set(value) {
            field = value
            // Null clears the picker's click listener instead of leaving the previous lambda
            // attached.
            if (value != null) dateView.setOnClickListener { value() }
            else dateView.setOnClickListener(null)
        }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        // Focus asked of this view goes only to the picker, so the text views never take it.
        return dateView.requestFocus(direction, previouslyFocusedRect)
    }
}
