/*
 * Acts on the button chosen in the post-save dialog by comparing it with the two option instances
 * it was built with. OK leaves the editor, and show details leaves it and then opens the saved
 * program's details screen. Any other item does nothing.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.leanback.ui.navigation.keys.tablo.guide.GuideShowDetailsKey
import com.raltania.tablo.model.objects.guide.GuideManualProgram

internal class SaveResultHandler(val optionOk: SelectItemDialog.GenericSelectableItem, val fragment: ManualProgramEditorContentFragment, val optionShowDetails: SelectItemDialog.GenericSelectableItem) : (Pair<GuideManualProgram, SelectItemDialog.GenericSelectableItem>) -> Unit
{
    override fun invoke(pair: Pair<GuideManualProgram, SelectItemDialog.GenericSelectableItem>)
    {
        val (program, selectedItem) = pair

        if(selectedItem == optionOk)
        {
            fragment.backstack.goBack()
        }
        else if(selectedItem == optionShowDetails)
        {
            // goBack runs first, so the details screen takes the editor's place instead of being
            // stacked above it.
            fragment.backstack.goBack()
            fragment.backstack.goTo(GuideShowDetailsKey(program.path))
        }
    }
}
