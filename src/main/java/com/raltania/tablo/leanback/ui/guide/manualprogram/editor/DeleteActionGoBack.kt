/*
 * Moves the editor fragment's back stack back one step when invoked.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

internal class DeleteActionGoBack(val fragment: ManualProgramEditorContentFragment) : () -> Unit
{
    override fun invoke() { fragment.backstack.goBack() }
}
