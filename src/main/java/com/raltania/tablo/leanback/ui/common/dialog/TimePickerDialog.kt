/*
 * Shows a dialog for choosing an hour and minute and hands the choice back to the caller. Builder
 * calls store settings in an immutable Config, which onCreate copies onto the lazily built view,
 * so settings must be made before the dialog is first shown. The time property reads the view's
 * fields back, converting PM hours in 12-hour mode. rxShow ties the view's click listener and the
 * dialog's cancel listener to an Observable that emits at most one Time, then completes and
 * dismisses the dialog.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.os.Bundle

import androidx.annotation.DimenRes
import androidx.annotation.StringRes

import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.ui.extensions.fromHtml

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

class TimePickerDialog(context: Context, fullscreen: Boolean = true) : StyledDialog(context, fullscreen) {
    private val view: TimePickerDialogView by lazy { TimePickerDialogView(context) }

    var onTimeClickedListener: (() -> Unit)? by alias(view::onTimeClickedListener)

    /**
     * Each builder call replaces this with a modified copy, so a later call for the same field
     * overwrites an earlier one.
     */
    private var config = Config()

    data class Time(
            val hour: Int,
            val minute: Int
    )

    // Converts a PM selection in 12-hour mode to a 24-hour value.
    val time: Time
        get() =
            if (!view.is24Hour && view.isPm && view.hour < 12) {
                // Example: hour 3 with PM in 12-hour mode gives Time(15, minute).
                Time(view.hour + 12, view.minute)
            } else {
                // 24-hour mode, AM, or an hour already 12 or more is returned as the view holds
                // it, so 12 PM stays 12.
                Time(view.hour, view.minute)
            }

    init {
        // Reading view here builds it through the lazy delegate during construction.
        setContentView(view)
    }

    fun show(init: TimePickerDialog.() -> Unit): TimePickerDialog {
        init(this)
        show()
        return this
    }

    fun rxShow(cancelAcceptsInput: Boolean = true,
               init: TimePickerDialog.() -> Unit): Observable<Time> =
            Observable.create<Time> { emitter ->
                init(this)
                // The listener clears itself first, so a repeated click cannot emit again after
                // completion.
                onTimeClickedListener = {
                    onTimeClickedListener = null
                    dismiss()
                    emitter.onNext(time)
                    emitter.onComplete()
                }
                setOnCancelListener {
                    onTimeClickedListener = null
                    dismiss()
                    // With cancelAcceptsInput false, cancelling completes without emitting any
                    // time.
                    if (cancelAcceptsInput) emitter.onNext(time)
                    emitter.onComplete()
                }
                // Disposing the subscription cancels the dialog, which runs the cancel listener;
                // emissions from that listener are dropped because the emitter is already
                // disposed.
                emitter.setDisposable(object : Disposable {
                    override fun isDisposed(): Boolean = emitter.isDisposed

                    override fun dispose() {
                        onTimeClickedListener = null
                        cancel()
                    }
                })
                // subscribeOn(mainThread) makes this block, including show(), run on the Android
                // main thread.
                show()
            }.subscribeOn(AndroidSchedulers.mainThread())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fields left null keep whatever the view already holds.
        config.title?.let { view.title = it.fromHtml() }
        config.message?.let { view.message = it.fromHtml() }
        config.caption?.let { view.caption = it.fromHtml() }
        config.hour?.let { view.hour = it }
        config.minute?.let { view.minute = it }
        config.is24Hour?.let { view.is24Hour = it }
        // setWidth and setHeight receive values that the width and height builders have already
        // converted to Int.
        config.width?.let { setWidth(it) }
        config.height?.let { setHeight(it) }
    }

    @JvmOverloads
    fun title(@StringRes resId: Int? = null, title: CharSequence? = null): TimePickerDialog {
        config = config.copy(title = resolveString(context, "title", resId, title))
        return this
    }

    @JvmOverloads
    fun message(@StringRes resId: Int? = null, message: CharSequence? = null): TimePickerDialog {
        config = config.copy(message = resolveString(context, "message", resId, message))
        return this
    }

    @JvmOverloads
    fun caption(@StringRes resId: Int? = null, caption: CharSequence? = null): TimePickerDialog {
        config = config.copy(caption = resolveString(context, "caption", resId, caption))
        return this
    }

    fun hour(hour: Int): TimePickerDialog {
        config = config.copy(hour = hour)
        return this
    }

    fun minute(minute: Int): TimePickerDialog {
        config = config.copy(minute = minute)
        return this
    }

    fun is24Hour(is24Hour: Boolean): TimePickerDialog {
        config = config.copy(is24Hour = is24Hour)
        return this
    }

    @JvmOverloads
    fun width(@DimenRes resId: Int? = null, px: Float? = null): TimePickerDialog {
        // The Float from resolveDimen is truncated, so 120.7 becomes 120.
        config = config.copy(width = resolveDimen(context, "width", resId, px).toInt())
        return this
    }

    @JvmOverloads
    fun height(@DimenRes resId: Int? = null, px: Float? = null): TimePickerDialog {
        config = config.copy(height = resolveDimen(context, "height", resId, px).toInt())
        return this
    }

    /**
     * A null field means the setting was never requested, and onCreate skips it.
     */
    private data class Config(
            val title: CharSequence? = null,
            val message: CharSequence? = null,
            val caption: CharSequence? = null,
            val hour: Int? = null,
            val minute: Int? = null,
            val is24Hour: Boolean? = null,
            val width: Int? = null,
            val height: Int? = null
    )
}
