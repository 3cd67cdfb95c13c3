/*
 * Configures a SelectItemDialog that asks to confirm deleting a program, with a title, a message
 * quoting the program title, a fixed height and two options.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.ui.dpToPx

internal class DeleteActionDialogSetup(private val programTitle: String,
                                       private val context     : Context,
                                       private val optionOk    : SelectItemDialog.GenericSelectableItem,
                                       private val optionCancel: SelectItemDialog.GenericSelectableItem) : (SelectItemDialog) -> Unit
{
    override fun invoke(dialog: SelectItemDialog)
    {
        dialog.title(title = "Delete Program")
        dialog.message(message = "Are you sure you want to delete \"$programTitle\"?")
        // The 300 is in dp and is converted to pixels for this context's display density, because
        // height takes pixels.
        dialog.height(px = context.dpToPx(300).toFloat())

        dialog.items = listOf(optionOk, optionCancel)

        // Focus starts on cancel, so an immediate select press does not delete.
        dialog.requestItemFocus(optionCancel)
    }
}
