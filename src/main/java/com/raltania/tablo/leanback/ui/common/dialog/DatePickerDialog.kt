/*
 * Shows a date-picker dialog built around a DatePickerDialogView. Builder calls such as title,
 * minDate and width each store a value in an immutable Config. onCreate then copies only the
 * values that were set onto the view, so these calls belong before the dialog is first shown.
 * show(init) runs a setup block and then shows the dialog. rxShow wraps the dialog in an
 * Observable that emits the chosen date and completes when the user clicks or cancels. Dates pass
 * to and from the view as epoch milliseconds.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.os.Bundle
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.ui.extensions.fromHtml
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Date

class DatePickerDialog(
    context: Context,
    fullscreen: Boolean = true
) : StyledDialog(context, fullscreen) {

    private val view by lazy { DatePickerDialogView(context) }

    var message by alias(view::message)

    var caption by alias(view::caption)

    var onDateChangedListener: ((Date) -> Unit)? = null

    var onDateClickedListener by alias(view::onDateClickedListener)

    /**
     * Builds a new Date from the view's millisecond value on each read, so callers get a snapshot.
     */
    val date: Date get() = Date(view.date)

    // Settings collected by the builder calls, applied to the view in onCreate
    private data class Config(
        val title: CharSequence? = null,
        val message: CharSequence? = null,
        val caption: CharSequence? = null,
        val minDate: Date? = null,
        val maxDate: Date? = null,
        val date: Date? = null,
        val width: Int? = null,
        val height: Int? = null
    )

    private var config = Config()

    init {
        setContentView(view)
        // The public listener is read each time the view's date changes, so it can be assigned
        // after construction.
        view.onDateChangedListener = {
            onDateChangedListener?.invoke(date)
        }
    }

    fun show(init: DatePickerDialog.() -> Unit): DatePickerDialog {
        init()
        show()
        return this
    }

    fun rxShow(
        cancelAcceptsInput: Boolean = true,
        init: DatePickerDialog.() -> Unit
    ): Observable<Date> {
        // Each subscription runs init and show again on this same dialog instance.
        return Observable.create<Date> { emitter ->
            init()
            // Clearing the listener first means a second click cannot emit after the emitter has
            // completed.
            onDateClickedListener = {
                onDateClickedListener = null
                dismiss()
                emitter.onNext(date)
                emitter.onComplete()
            }
            setOnCancelListener {
                onDateClickedListener = null
                dismiss()
                // With cancelAcceptsInput set, pressing back still emits the date currently shown
                // instead of completing empty.
                if (cancelAcceptsInput) {
                    emitter.onNext(date)
                }
                emitter.onComplete()
            }
            // Disposing cancels the dialog, which runs the cancel listener above. By then the
            // emitter is disposed, so its emissions are dropped.
            emitter.setDisposable(object : Disposable {
                override fun isDisposed() = emitter.isDisposed
                override fun dispose() {
                    onDateClickedListener = null
                    cancel()
                }
            })
            show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fields still null keep the view's own defaults, and text goes through fromHtml before
        // display.
        config.title?.also {
            view.title = it.fromHtml()
        }
        config.message?.also {
            view.message = it.fromHtml()
        }
        config.caption?.also {
            view.caption = it.fromHtml()
        }
        config.minDate?.also {
            view.minDate = it.time
        }
        config.maxDate?.also {
            view.maxDate = it.time
        }
        config.date?.also {
            view.date = it.time
        }
        config.width?.also {
            setWidth(it)
        }
        config.height?.also {
            setHeight(it)
        }
    }

    @JvmOverloads
    fun title(resId: Int? = null, title: CharSequence? = null) = apply {
        // copy replaces only this field, so values from earlier builder calls are kept.
        config = config.copy(title = resolveString(context, "title", resId, title))
    }

    @JvmOverloads
    fun message(resId: Int? = null, message: CharSequence? = null) = apply {
        config = config.copy(message = resolveString(context, "message", resId, message))
    }

    @JvmOverloads
    fun caption(resId: Int? = null, caption: CharSequence? = null) = apply {
        config = config.copy(caption = resolveString(context, "caption", resId, caption))
    }

    fun minDate(date: Date) = apply {
        config = config.copy(minDate = date)
    }

    fun maxDate(date: Date) = apply {
        config = config.copy(maxDate = date)
    }

    fun date(date: Date) = apply {
        config = config.copy(date = date)
    }

    @JvmOverloads
    fun width(resId: Int? = null, px: Float? = null) = apply {
        // The dimension is truncated to whole pixels, so 300.7f becomes 300.
        config = config.copy(width = resolveDimen(context, "width", resId, px).toInt())
    }

    @JvmOverloads
    fun height(resId: Int? = null, px: Float? = null) = apply {
        config = config.copy(height = resolveDimen(context, "height", resId, px).toInt())
    }
}
