package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.util.AttributeSet
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.leanback.widget.picker.DatePicker
import androidx.leanback.widget.picker.Picker
import androidx.leanback.widget.picker.PickerColumn
import androidx.recyclerview.widget.RecyclerView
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
        // DatePicker takes a column's new value in its final onColumnValueChanged, which tells no
        // listener: each column reports here. The grid calls this listener before the picker's own,
        // so the report is posted to follow the new value.
        @Suppress("UNCHECKED_CAST")
        val columnViews = Picker::class.java.getDeclaredField("mColumnViews").apply { isAccessible = true }.get(this) as List<VerticalGridView>
        columnViews.forEach {
            it.addOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
                override fun onChildViewHolderSelected(parent: RecyclerView, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
                    post { onDateChangedListener?.invoke() }
                }
            })
        }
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
