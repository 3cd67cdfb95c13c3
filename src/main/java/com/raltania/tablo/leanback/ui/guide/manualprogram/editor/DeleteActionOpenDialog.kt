/*
 * Opens the delete-confirmation dialog for a Ready editor state and returns the user's choice as
 * an Observable, with DeleteActionDialogSetup filling in the dialog's title, message, size and
 * options.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM
import io.reactivex.rxjava3.core.Observable

internal class DeleteActionOpenDialog(private val context    : Context,
                                      private val optionOk   : SelectItemDialog.GenericSelectableItem,
                                      private val optionCancel: SelectItemDialog.GenericSelectableItem) : (ManualProgramEditorVM.State.Ready) -> Observable<SelectItemDialog.SelectableItem>
{
    override fun invoke(state: ManualProgramEditorVM.State.Ready): Observable<SelectItemDialog.SelectableItem>
    {
        // The title comes from the current configuration, so the prompt names the program as it is
        // being edited.
        val programTitle = state.currentConfig.programConfig.title

        return SelectItemDialog(context, false)
            .rxSelect(DeleteActionDialogSetup(programTitle, context, optionOk, optionCancel))
    }
}
