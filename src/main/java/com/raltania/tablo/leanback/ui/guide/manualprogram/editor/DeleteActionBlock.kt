/*
 * Sets up the delete flow of the manual program editor inside a composite-disposable DSL. The
 * observable from usingReadyState with DeleteActionOpenDialog is filtered by
 * DeleteActionSubscriberItemFilter and mapped by DeleteActionSubscriberItemCast. Results are
 * delivered on the main thread to DeleteActionOptionOk, which receives the same dsl, action and
 * fragment.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.model.kotlin.extensions.rx.CompositeDisposableDsl
import com.raltania.tablo.viewmodel.action.VMAction0
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

internal class DeleteActionBlock(val fragment: ManualProgramEditorContentFragment, val context: Context, val optionOk: SelectItemDialog.GenericSelectableItem, val optionCancel: SelectItemDialog.GenericSelectableItem, val action: VMAction0<Nothing>) : (CompositeDisposableDsl) -> Unit
{
    override fun invoke(dsl: CompositeDisposableDsl)
    {
        // The unary plus inside with(dsl) adds the subscription to the dsl, so the subscription is
        // disposed together with it.
        with(dsl)
        {
            +fragment.usingReadyState(DeleteActionOpenDialog(context, optionOk, optionCancel))
                .filter(DeleteActionSubscriberItemFilter())
                .map(DeleteActionSubscriberItemCast())
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe(onNextBlock = DeleteActionOptionOk(optionOk, dsl, action, fragment))
        }
    }
}
