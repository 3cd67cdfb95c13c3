/*
 * Has the same body as UsingReadyStateCast: each value is checked as the Ready state and then cast
 * to R without a check.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM

import io.reactivex.rxjava3.functions.Function

class UsingReadyStateCompletableCast<T, R> : Function<T, R> {
    override fun apply(value: T): R {
        return value as ManualProgramEditorVM.State.Ready as R
    }
}
