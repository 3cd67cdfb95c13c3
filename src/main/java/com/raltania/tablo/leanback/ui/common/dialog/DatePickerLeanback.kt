package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.util.AttributeSet
import androidx.leanback.widget.picker.DatePicker
import androidx.leanback.widget.picker.PickerColumn
import com.raltania.tablo.leanback.R

class DatePickerLeanback : DatePicker {
    @Suppress("unused")
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    @Suppress("unused")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var onDateChangedListener: (() -> Unit)? = null

    override fun setColumns(columns: MutableList<PickerColumn>?) {
        // Item layout and visible counts are applied before super.setColumns so the rebuilt
        // columns use them.
        setPickerItemLayoutId(R.layout.leanback_view_date_picker_item)
        // Zero means no separate text view id is looked up inside the item layout.
        setPickerItemTextViewId(0)
        setVisibleItemCount(3.5f)
        setActivatedVisibleItemCount(3.5f)
        setActivated(true)
        super.setColumns(columns)
    }

    /**
     * Every date set, including ones from the minDate, maxDate and date setters, notifies the
     * listener after the picker updates.
     */
    override fun setDate(year: Int, month: Int, dayOfMonth: Int, animation: Boolean) {
        super.setDate(year, month, dayOfMonth, animation)
        this.onDateChangedListener?.invoke()
    }
}
