/*
 * Handles the option picked in the delete dialog; only the OK item runs the delete action, and its
 * completion takes the editor back.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.model.kotlin.extensions.rx.CompositeDisposableDsl
import com.raltania.tablo.viewmodel.action.VMAction0
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

internal class DeleteActionOptionOk(val optionOk: SelectItemDialog.GenericSelectableItem, val dsl: CompositeDisposableDsl, val action: VMAction0<Nothing>, val fragment: ManualProgramEditorContentFragment) : (SelectItemDialog.GenericSelectableItem) -> Unit
{
    override fun invoke(selectedItem: SelectItemDialog.GenericSelectableItem)
    {
        // Identity check, so any item other than this exact OK instance, including cancel, does
        // nothing.
        if(selectedItem === optionOk)
        {
            // onErrorComplete means the editor goes back even when the delete fails, and goBack
            // runs on the main thread.
            with(dsl)
            {
                +action.execute()
                    .onErrorComplete()
                    .observeOn(AndroidSchedulers.mainThread())
                    .safeSubscribe(DeleteActionGoBack(fragment))
            }
        }
    }
}
