/*
 * Opens a keep-rule picker whose items come from the ready state's keepOptions, with the current
 * keep config preselected, and turns each pick into a view model update. The returned Completable
 * runs updateKeepConfig once for every KeepRuleItem the dialog emits.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import android.content.Context

import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.viewmodel.leanback.guide.manualprogram.ManualProgramEditorVM

import io.reactivex.rxjava3.core.Completable

internal class KeepConfigSelectionAction(
    private val context: Context,
    private val fragment: ManualProgramEditorContentFragment
) : (ManualProgramEditorVM.State.Ready) -> Completable {
    override fun invoke(prevState: ManualProgramEditorVM.State.Ready): Completable {
        // The preselected item is a separate KeepRuleItem built from the current config; it is not
        // taken from the items list.
        val currentItem = KeepRuleItem(context, prevState.currentConfig.keepConfig)
        val items = prevState.keepOptions.map { config -> KeepRuleItem(context, config) }
        return SelectItemDialog(context)
            .rxSelect {
                title(title = "Keep")
                message(R.string.show_options_select_keep_description)
                this.items = items
                selectedItems = listOf(currentItem)
            }
            .filter { it is KeepRuleItem }
            .map {
                // The filter above lets only KeepRuleItem values through, so this cast cannot
                // fail. Any other selection is dropped and updates nothing.
                @Suppress("UNCHECKED_CAST")
                it as KeepRuleItem
            }
            .flatMapCompletable { fragment.viewModel.updateKeepConfig(it.config) }
    }
}
