/*
 * Shows a dialog saying a conflict is already being resolved, sized 400 by 300 dp, with one
 * dismiss choice.
 */
package com.raltania.tablo.leanback.ui.guide.conflicts

import android.content.Context
import com.google.common.collect.Lists
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.dialog.SelectItemDialog
import com.raltania.tablo.ui.dpToPx

object AlreadyResolvingDialog {
    @JvmStatic
    fun show(context: Context) {
        SelectItemDialog(context, false)
            .show {
                title(title = "Already Resolving Conflict")
                message(message = "You are already resolving a conflict. <br/><br/>Please finish the current conflict before resolving another.")
                // The dp sizes are converted to pixels for the screen's density, then passed to
                // width and height as floats.
                val widthPx = context.dpToPx(400)
                val heightPx = context.dpToPx(300)
                width(px = widthPx.toFloat())
                height(px = heightPx.toFloat())
                val dismiss = SelectItemDialog.GenericSelectableItem(
                    "id_dismiss",
                    context.getString(R.string.common_dismiss)
                )
                // The dismiss entry is the list's only item, so it is the sole action offered.
                val items = Lists.newArrayList<SelectItemDialog.SelectableItem>(dismiss)
                this.items = items
                // Focus starts on the dismiss item.
                requestItemFocus(dismiss)
            }
    }
}
