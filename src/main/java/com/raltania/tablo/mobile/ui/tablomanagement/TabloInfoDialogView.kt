package com.raltania.tablo.mobile.ui.tablomanagement

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TableRow
import com.raltania.tablo.mobile.databinding.MobileViewTabloManagementTabloInfoDialogBinding
import com.raltania.tablo.mobile.databinding.MobileViewTextInflatableBinding

/**
 * Body of the recorder information dialog: a table of label / value rows.
 */
class TabloInfoDialogView(context: Context) : FrameLayout(context) {

    private val inflater = LayoutInflater.from(context)
    /**
     * Attached at once; addRow puts its rows into this binding's table.
     */
    private val binding = MobileViewTabloManagementTabloInfoDialogBinding.inflate(inflater, this, true)

    fun addRow(label: String, value: String) {
        val row = TableRow(context)
        // Each cell is inflated with the row as parent to get its layout params but is not
        // attached; addView adds the label first, then the value.
        row.addView(MobileViewTextInflatableBinding.inflate(inflater, row, false).root.apply { text = label })
        row.addView(MobileViewTextInflatableBinding.inflate(inflater, row, false).root.apply { text = value })
        binding.table.addView(row)
    }
}
