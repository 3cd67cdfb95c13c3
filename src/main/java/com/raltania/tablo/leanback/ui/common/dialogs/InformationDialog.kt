package com.raltania.tablo.leanback.ui.common.dialogs

import android.content.Context
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.ui.dpToPx
import io.reactivex.rxjava3.core.Observable

/**
 * A title, a body and one dismiss option.
 */
class InformationDialog(
    private val context: Context,
    private val title: String,
    private val body: String
) {

    /**
     * Shows the dialog on subscription; emits Unit when it is dismissed with the option, then
     * completes (also on back).
     */
    fun display(): Observable<Unit> = Observable.defer {
        val optDismiss = SelectItemDialog.createGenericItem("option_dismiss", context.getString(R.string.common_dismiss))
        SelectItemDialog(context, false)
            .rxSelect {
                title(title = title)
                message(message = body)
                width(px = context.dpToPx(400).toFloat())
                height(px = context.dpToPx(300).toFloat())
                items = listOf(optDismiss)
                requestItemFocus(optDismiss)
            }
            .map { }
    }
}
