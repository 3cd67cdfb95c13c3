package com.raltania.tablo.leanback.ui.common.dialogs

import android.content.Context
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.ui.dpToPx
import io.reactivex.rxjava3.core.Observable

/**
 * A title, a body and one option per value, labelled by [labeler]; [initialIndex] is focused first.
 */
class OptionSelectDialog<T : Any>(
    private val context: Context,
    private val title: String,
    private val body: String,
    private val options: List<T>,
    private val initialIndex: Int,
    private val labeler: (T) -> String
) {

    /**
     * Shows the dialog on subscription; emits the chosen value and completes, or completes
     * without a value on back.
     */
    @Suppress("UNCHECKED_CAST")
    fun display(): Observable<T> = Observable.defer {
        val items = options.mapIndexed { index, option ->
            SelectItemDialog.createGenericItem(index, labeler(option), option)
        }
        SelectItemDialog(context, false)
            .rxSelect {
                title(title = title)
                message(message = body)
                width(px = context.dpToPx(400).toFloat())
                height(px = context.dpToPx(400).toFloat())
                this.items = items
                items.getOrNull(initialIndex)?.let { requestItemFocus(it) }
            }
            .map { (it as SelectItemDialog.GenericSelectableItem).item as T }
    }
}
