/*
 * Opens a text-input dialog to edit the manual program's title, prefilled with the title in the
 * current program config. The dialog is set up with the caption, message and hint given to the
 * constructor. The returned Observable carries the text that the dialog emits.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context

import com.raltania.tablo.leanback.ui.common.dialog.TextInputDialog
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM

import io.reactivex.rxjava3.core.Observable

internal class TitleDialogAction(
    private val context: Context,
    private val title: String,
    private val message: String,
    private val hint: String
) : (ManualProgramEditorVM.State.Ready) -> Observable<CharSequence> {
    override fun invoke(prevState: ManualProgramEditorVM.State.Ready): Observable<CharSequence> {

        return TextInputDialog(context)
            .rxShow {
                // The explicit this@TitleDialogAction labels are needed because, inside the rxShow
                // receiver lambda, a plain title, message or hint would resolve to the dialog's
                // own members.
                title(title = this@TitleDialogAction.title)
                message(message = this@TitleDialogAction.message)
                textHint(textHint = this@TitleDialogAction.hint)
                textValue(textValue = prevState.currentConfig.programConfig.title)
            }
    }
}
