/*
 * Passes only values that are the editor's Ready state, so a later cast to Ready cannot fail.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM
import io.reactivex.rxjava3.functions.Predicate

class BindCurrentConfigurationReadyFilter : Predicate<Any>
{
    override fun test(any: Any): Boolean = any is ManualProgramEditorVM.State.Ready
}
