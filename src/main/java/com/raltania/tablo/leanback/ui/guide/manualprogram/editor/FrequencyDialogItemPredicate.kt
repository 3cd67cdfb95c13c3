/*
 * RxJava filter that passes only elements that are SelectItemDialog.GenericSelectableItem
 * instances and drops all others.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog

import io.reactivex.rxjava3.functions.Predicate

class FrequencyDialogItemPredicate<T> : Predicate<Any> {
    override fun test(any: Any): Boolean =
        any is SelectItemDialog.GenericSelectableItem
}
