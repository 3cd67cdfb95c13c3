/*
 * A FrameLayout that inflates a text-input dialog layout when built and exposes its title,
 * message, subtitle, caption and styled edit text as plain properties. The child views are
 * obtained through findView delegates declared after the init block, so the layout is already
 * inflated when they are created. Setting message, subtitle or caption also toggles that view's
 * visibility.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.widgets.StyledEditText
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.ui.findView

class TextInputDialogView : FrameLayout {

    init {
        inflate(context, R.layout.leanback_view_styled_text_input_dialog, this)
    }

    private val titleView: TextView by findView(R.id.title)
    private val messageView: TextView by findView(R.id.message)
    private val subtitleView: TextView by findView(R.id.subtitle)
    private val captionView: TextView by findView(R.id.caption)
    private val textInputView: StyledEditText by findView(R.id.textInput)

    /**
     * Reads and writes pass through alias to the listener of the text input view.
     */
    var textListener: StyledEditText.Listener? by alias(textInputView::listener)

    var title: CharSequence
        get() = titleView.text
        set(value) {
            // Title never changes visibility, unlike message, subtitle and caption.
            titleView.text = value
        }

    var message: CharSequence
        get() = messageView.text
        set(value) {
            messageView.text = value
            // Blank text, such as "  ", gives GONE so the empty line takes no space; any other
            // text gives VISIBLE.
            messageView.visibility = if (value.isNotBlank()) View.VISIBLE else View.GONE
        }

    var subtitle: CharSequence
        get() = subtitleView.text
        set(value) {
            subtitleView.text = value
            subtitleView.visibility = if (value.isNotBlank()) View.VISIBLE else View.GONE
        }

    var caption: CharSequence
        get() = captionView.text
        set(value) {
            captionView.text = value
            captionView.visibility = if (value.isNotBlank()) View.VISIBLE else View.GONE
        }

    var textHint: CharSequence
        get() = textInputView.hint
        set(value) {
            textInputView.hint = value
        }

    /**
     * A null text from the edit text is read as an empty string, so callers never see null.
     */
    var textValue: CharSequence
        get() = textInputView.text ?: ""
        set(value) {
            textInputView.setText(value)
        }

    /**
     * Every constructor runs the init block, so each one inflates the layout.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)
}
