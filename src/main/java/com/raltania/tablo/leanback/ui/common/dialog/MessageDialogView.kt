/*
 * Inflates a fixed layout into this frame when constructed, then exposes title, message and
 * caption properties that read and write straight through to three text views found in that
 * layout.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.raltania.tablo.leanback.R
import com.raltania.tablo.ui.findView

/**
 * A styled message dialog with customizable title, message, and caption.
 */
class MessageDialogView constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    init {
        // Placed above the view delegates so the layout's children are already attached to this
        // frame when those delegates are created.
        inflate(context, LAYOUT_RESOURCE_ID, this)
    }

    private val titleView: TextView by findView(R.id.title)
    private val messageView: TextView by findView(R.id.message)
    private val captionView: TextView by findView(R.id.caption)
    /**
     * No separate copy is stored, so the getter returns whatever text the view currently holds.
     */
    var title: CharSequence
        get() = titleView.text
        set(value) {
            titleView.text = value
        }
    var message: CharSequence
        get() = messageView.text
        set(value) {
            messageView.text = value
        }
    var caption: CharSequence
        get() = captionView.text
        set(value) {
            captionView.text = value
        }

    companion object {
        @LayoutRes
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_styled_message_dialog
    }
}
