/*
 * A predicate that passes only the editor view model's Ready state, so values that pass it also
 * pass the Ready-state casts.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM

import io.reactivex.rxjava3.functions.Predicate

class UsingReadyStateCompletableFilter<T> : Predicate<T> {
    override fun test(value: T): Boolean {
        return value is ManualProgramEditorVM.State.Ready
    }
}
