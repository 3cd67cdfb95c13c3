/*
 * A cast for RxJava operators: each value is checked as the editor view model's Ready state, and
 * any other state throws ClassCastException.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM

import io.reactivex.rxjava3.functions.Function

class UsingReadyStateCast<T, R> : Function<T, R> {
    override fun apply(value: T): R {
        return value as ManualProgramEditorVM.State.Ready as R
    }
}
