/*
 * Casts each emitted value to the editor's Ready state; any other type makes apply throw
 * ClassCastException.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM
import io.reactivex.rxjava3.functions.Function

class BindCurrentConfigurationReadyCast : Function<Any, ManualProgramEditorVM.State.Ready>
{
    override fun apply(any: Any) = any as ManualProgramEditorVM.State.Ready
}
