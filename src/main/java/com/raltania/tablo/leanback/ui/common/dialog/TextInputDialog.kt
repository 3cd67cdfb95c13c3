/*
 * A text-entry dialog for the leanback UI that can be shown directly or wrapped in an RxJava
 * Observable that emits the entered text. The builder methods save titles, texts and size into an
 * immutable Config. onCreate later pushes those values, converted from HTML, into
 * TextInputDialogView and sets the width and height. Builder calls therefore need to happen before
 * the first show, since onCreate runs only once per dialog. rxShow runs its init block inside the
 * subscription and links confirm, dismiss, cancel and disposal to the emitter.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.os.Bundle
import com.raltania.tablo.leanback.ui.common.widgets.StyledEditText
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.ui.extensions.fromHtml
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

class TextInputDialog(
    context: Context,
    fullscreen: Boolean = true
): StyledDialog(context, fullscreen) {
    val view: TextInputDialogView by lazy {
        TextInputDialogView(context)
    }

    var textListener: StyledEditText.Listener? by alias(view::textListener)

    /**
     * Each builder call replaces this with a one-field copy. Only onCreate reads it.
     */
    private var config = Config()

    init {
        setContentView(view)
    }

    /**
     * init runs before show, so anything it configures is in place when show triggers onCreate.
     */
    fun show(init: TextInputDialog.() -> Unit): TextInputDialog {
        init()
        show()
        return this
    }

    fun rxShow(
        cancelAcceptsInput: Boolean = true,
        init: TextInputDialog.() -> Unit
    ): Observable<CharSequence> {
        // Nothing happens until subscription. Each subscriber re-runs init, installs new listeners
        // and shows the dialog. subscribeOn keeps those dialog calls on the main thread.
        return Observable
            .create<CharSequence> {
                init()
                val emitter = it

                // Each callback clears textListener before finishing, so later view events no
                // longer reach this emitter.
                textListener = object : StyledEditText.Listener {
                    override fun onDismiss() {
                        textListener = null
                        dismiss()
                        emitter.onComplete()
                    }

                    // A confirm emits exactly one item and then completes. onDismiss completes
                    // with no item.
                    override fun onConfirm(text: CharSequence) {
                        textListener = null
                        dismiss()
                        emitter.onNext(text)
                        emitter.onComplete()
                    }

                    override fun onTextChanged(text: CharSequence) {

                    }
                }

                // A cancel emits the current field text when cancelAcceptsInput is true, so with
                // the default the typed text arrives as if it were confirmed. When it is false,
                // the stream completes empty.
                setOnCancelListener {
                    textListener = null
                    dismiss()
                    if (cancelAcceptsInput) {
                        emitter.onNext(view.textValue)
                    }
                    emitter.onComplete()
                }

                emitter.setDisposable(
                    object : Disposable {
                        override fun isDisposed(): Boolean {
                            return emitter.isDisposed
                        }

                        // Disposal cancels the dialog, which fires the cancel listener above. By
                        // then the emitter is disposed, so Rx drops its onNext and onComplete.
                        override fun dispose() {
                            textListener = null
                            cancel()
                        }
                    }
                )

                show()
            }
            .subscribeOn(AndroidSchedulers.mainThread())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null fields leave the view's own defaults untouched.
        config.apply {
            title?.let { view.title = it.fromHtml() }
            message?.let { view.message = it.fromHtml() }
            subtitle?.let { view.subtitle = it.fromHtml() }
            caption?.let { view.caption = it.fromHtml() }
            textHint?.let { view.textHint = it.fromHtml() }
            textValue?.let { view.textValue = it.fromHtml() }

            width?.let { setWidth(it) }
            height?.let { setHeight(it) }
        }
    }

    @JvmOverloads
    fun title(
        resId: Int? = null,
        title: CharSequence? = null
    ) = apply {
        config = config.copy(title = resolveString(context, "title", resId, title))
    }

    @JvmOverloads
    fun message(
        resId: Int? = null,
        message: CharSequence? = null
    ) = apply {
        config = config.copy(message = resolveString(context, "message", resId, message))
    }

    @JvmOverloads
    fun caption(
        resId: Int? = null,
        caption: CharSequence? = null
    ) = apply {
        config = config.copy(caption = resolveString(context, "caption", resId, caption))
    }

    @JvmOverloads
    fun subtitle(
        resId: Int? = null,
        subtitle: CharSequence? = null
    ) = apply {
        config = config.copy(subtitle = resolveString(context, "subtitle", resId, subtitle))
    }

    @JvmOverloads
    fun textHint(
        resId: Int? = null,
        textHint: CharSequence? = null
    ) = apply {
        config = config.copy(textHint = resolveString(context, "textHint", resId, textHint))
    }

    @JvmOverloads
    fun textValue(
        resId: Int? = null,
        textValue: CharSequence? = null
    ) = apply {
        config = config.copy(textValue = resolveString(context, "textValue", resId, textValue))
    }

    @JvmOverloads
    fun width(
        resId: Int? = null,
        px: Float? = null
    ) = apply {
        // The resolved dimension is truncated by toInt, so a value of 120.7 is stored as 120.
        config = config.copy(width = resolveDimen(context, "width", resId, px).toInt())
    }

    @JvmOverloads
    fun height(
        resId: Int? = null,
        px: Float? = null
    ) = apply {
        config = config.copy(height = resolveDimen(context, "height", resId, px).toInt())
    }

    /**
     * Holds pending values between the builder calls and onCreate. A null field means the value
     * was never set.
     */
    private data class Config(
        val title: CharSequence? = null,
        val message: CharSequence? = null,
        val subtitle: CharSequence? = null,
        val caption: CharSequence? = null,
        val textHint: CharSequence? = null,
        val textValue: CharSequence? = null,
        val width: Int? = null,
        val height: Int? = null
    )
}
