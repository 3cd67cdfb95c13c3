/*
 * Casts each value to the editor's Ready state; a non-Ready value makes apply throw
 * ClassCastException.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM
import io.reactivex.rxjava3.functions.Function

class BindOptionImagesReadyCast : Function<Any, ManualProgramEditorVM.State.Ready>
{
    override fun apply(any: Any) = any as ManualProgramEditorVM.State.Ready
}
