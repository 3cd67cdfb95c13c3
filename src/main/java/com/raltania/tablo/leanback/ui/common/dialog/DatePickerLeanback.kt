package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.util.AttributeSet
import androidx.leanback.widget.picker.DatePicker
import androidx.leanback.widget.picker.Picker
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
        // leanback 1.0.0 has no setter for the item layout, so its field is set directly.
        Picker::class.java.getDeclaredField("mPickerItemLayoutId").apply { isAccessible = true }.setInt(this, R.layout.leanback_view_date_picker_item)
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
    override fun updateDate(year: Int, month: Int, dayOfMonth: Int, animation: Boolean) {
        super.updateDate(year, month, dayOfMonth, animation)
        this.onDateChangedListener?.invoke()
    }
}
