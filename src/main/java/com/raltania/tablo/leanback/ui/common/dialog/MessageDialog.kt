/*
 * Collects the title, message, caption and size into an immutable Config through chainable
 * setters, and applies it to a MessageDialogView when the dialog is created. The setters only
 * replace the config, so they must run before onCreate, which comes on the first show. show(init)
 * keeps that order by running the setter block first and then showing the dialog. Each string is
 * resolved from a resource id or given text and parsed as HTML before display.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.os.Bundle
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import com.raltania.tablo.ui.extensions.fromHtml

class MessageDialog(context: Context) : StyledDialog(context, false) {

    /**
     * A null field means not set, so onCreate leaves the view's own value for it.
     */
    private data class Config(
            val title: CharSequence? = null,
            val message: CharSequence? = null,
            val caption: CharSequence? = null,
            val width: Int? = null,
            val height: Int? = null
    )

    val view by lazy {
        MessageDialogView(context)
    }

    init {
        setContentView(view)
    }

    private var config = Config()

    fun show(init: MessageDialog.() -> Unit) = apply {
        init()
        show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs once on creation, so setters called after the dialog is created change config but
        // not the view.
        config.apply {
            title?.let { view.title = it.fromHtml() }
            message?.let { view.message = it.fromHtml() }
            caption?.let { view.caption = it.fromHtml() }
            width?.let(this@MessageDialog::setWidth)
            height?.let(this@MessageDialog::setHeight)

        }
    }

    @JvmOverloads
    fun title(@StringRes resId: Int? = null, title: CharSequence? = null) = apply {
        config = config.copy(title = resolveString(context, "title", resId, title))
    }

    @JvmOverloads
    fun message(@StringRes resId: Int? = null, message: CharSequence? = null) = apply {
        config = config.copy(message = resolveString(context, "message", resId, message))
    }

    @JvmOverloads
    fun caption(@StringRes resId: Int? = null, caption: CharSequence? = null) = apply {
        config = config.copy(caption = resolveString(context, "caption", resId, caption))
    }

    @JvmOverloads
    fun width(@DimenRes resId: Int? = null, px: Float? = null) = apply {
        // The dimension is resolved as a float and truncated toward zero, so 120.7 px becomes 120.
        config = config.copy(width = resolveDimen(context, "width", resId, px).toInt())
    }

    @JvmOverloads
    fun height(@DimenRes resId: Int? = null, px: Float? = null) = apply {
        config = config.copy(height = resolveDimen(context, "height", resId, px).toInt())
    }
}
