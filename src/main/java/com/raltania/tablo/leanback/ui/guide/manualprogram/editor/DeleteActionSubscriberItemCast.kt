/*
 * Casts each value to GenericSelectableItem; any other type makes apply throw ClassCastException.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import io.reactivex.rxjava3.functions.Function

class DeleteActionSubscriberItemCast : Function<Any, SelectItemDialog.GenericSelectableItem>
{
    override fun apply(any: Any) = any as SelectItemDialog.GenericSelectableItem
}
