/*
 * Keeps only GenericSelectableItem values, so the later cast to that type cannot fail.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import io.reactivex.rxjava3.functions.Predicate

class DeleteActionSubscriberItemFilter : Predicate<Any>
{
    override fun test(any: Any): Boolean = any is SelectItemDialog.GenericSelectableItem
}
