/*
 * RxJava filter that keeps only elements that are ManualProgramEditorVM.State.Ready and drops
 * every other state or object.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM

import io.reactivex.rxjava3.functions.Predicate

class ReadyStatePredicate<T> : Predicate<Any> {
    override fun test(any: Any): Boolean =
        any is ManualProgramEditorVM.State.Ready
}
