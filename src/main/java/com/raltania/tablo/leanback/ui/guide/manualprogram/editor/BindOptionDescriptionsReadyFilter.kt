/*
 * Lets through only the editor's Ready state and drops every other value before the cast runs.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM
import io.reactivex.rxjava3.functions.Predicate

class BindOptionDescriptionsReadyFilter : Predicate<Any>
{
    override fun test(any: Any): Boolean = any is ManualProgramEditorVM.State.Ready
}
