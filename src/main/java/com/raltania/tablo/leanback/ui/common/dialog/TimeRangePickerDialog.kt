/*
 * A Leanback dialog that lets the user pick a start and end time of day and reports them as a
 * range. Builder methods store settings in an immutable Config, which onCreate copies onto the
 * view, while the alias properties read and write the view directly. A change in either picker
 * sends the current full range to onTimeRangeChangedListener. rxShow wraps the dialog in an
 * Observable that emits the range once, either when the end time is clicked or, optionally, when
 * the dialog is cancelled.
 */
package com.raltania.tablo.leanback.ui.common.dialog

import android.content.Context
import android.os.Bundle
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.leanback.widget.picker.TimePicker
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.model.kotlin.extensions.time.days
import com.raltania.tablo.model.kotlin.extensions.time.hoursToMillis
import com.raltania.tablo.model.kotlin.extensions.time.minutesToMillis
import com.raltania.tablo.ui.extensions.fromHtml
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

class TimeRangePickerDialog(context: Context, fullscreen: Boolean = true)
    : StyledDialog(context, fullscreen) {
  /**
   * Every field is nullable, and null means "leave the view's default"; onCreate skips null
   * fields.
   */
  private data class Config(val title: CharSequence? = null,
                            val message: CharSequence? = null,
                            val caption: CharSequence? = null,
                            val startHour: Int? = null,
                            val startMinute: Int? = null,
                            val endHour: Int? = null,
                            val endMinute: Int? = null,
                            val is24Hour: Boolean? = null,
                            val allowPastTime: Boolean? = null,
                            val width: Int? = null,
                            val height: Int? = null)

  data class Time(val hour: Int, val minute: Int)
  data class TimeRange(val start: Time, val end: Time) {
    /**
     * A range that crosses midnight wraps around: 22:00 to 02:00 gives 1 day minus 20h, which is
     * 4h. Equal start and end count as a full day.
     */
    val durationMs: Long by lazy {
      val startMs = start.hour.hoursToMillis() + start.minute.minutesToMillis()
      val endMs = end.hour.hoursToMillis() + end.minute.minutesToMillis()
      when {
        startMs == endMs -> 1.days
        startMs > endMs -> 1.days - (startMs - endMs)
        else -> endMs - startMs
      }
    }
  }

  var onTimeRangeChangedListener: ((TimeRange) -> Unit)? = null
  private val view : TimeRangePickerDialogView by lazy { TimeRangePickerDialogView(context) }
  var message by alias(view::message)
  var caption by alias(view::caption)
  var startHour by alias(view::startHour)
  var startMinute by alias(view::startMinute)
  var endHour by alias(view::endHour)
  var endMinute by alias(view::endMinute)
  var is24Hour by alias(view::is24Hour)
  val startIsPm by alias(view::startIsPm)
  val endIsPm by alias(view::endIsPm)
  var onEndTimeClickedListener by alias(view::onEndTimeClickedListener)
  val startTime
    get() = timeForPicker(view.startTimeView)
  val endTime
    get() = timeForPicker(view.endTimeView)
  val timeRange
    get() = TimeRange(startTime, endTime)
  /**
   * For example, 3 with isPm in 12-hour mode becomes Time(15, m), while an hour already 12 or
   * above is kept unchanged.
   */
  private fun timeForPicker(picker: TimePicker) : Time {
    // A PM hour read in 12-hour mode is shifted into the 12-23 range.
    return if (!picker.is24Hour && picker.isPm && picker.hour < 12)
      Time(picker.hour + 12, picker.minute)
    else
      Time(picker.hour, picker.minute)
  }

  /**
   * Builder methods replace this with a copy rather than mutating it, and it is only read in
   * onCreate.
   */
  private var config = Config()

  init {
    setContentView(view)
    // Both pickers report the whole range, so a listener always sees both ends, whichever one
    // changed.
    view.startTimeView.onTimeChangedListener = { onTimeRangeChangedListener?.invoke(timeRange) }
    view.endTimeView.onTimeChangedListener = { onTimeRangeChangedListener?.invoke(timeRange) }
  }

  /**
   * These setters only record values; they reach the view in onCreate, which runs on the first
   * show, so they must be called before showing.
   */
  @JvmOverloads
  fun title(@StringRes res: Int? = null, title: CharSequence? = null) = also { config = config.copy(title = resolveString(context, "title", res, title)) }
  @JvmOverloads
  fun message(@StringRes res: Int? = null, message: CharSequence? = null) = also { config = config.copy(message = resolveString(context, "message", res, message)) }
  @JvmOverloads
  fun caption(@StringRes res: Int? = null, caption: CharSequence? = null) = also { config = config.copy(caption = resolveString(context, "caption", res, caption)) }
  fun startHour(hour: Int) = also { config = config.copy(startHour = hour) }
  fun startMinute(minute: Int) = also { config = config.copy(startMinute = minute) }
  fun endHour(hour: Int) = also { config = config.copy(endHour = hour) }
  fun endMinute(minute: Int) = also { config = config.copy(endMinute = minute) }
  fun is24Hour(is24Hour: Boolean) = also { config = config.copy(is24Hour = is24Hour) }
  fun allowPastTime(allowPastTime: Boolean) = also { config = config.copy(allowPastTime = allowPastTime) }
  @JvmOverloads
  fun width(@DimenRes res: Int? = null, px: Float? = null) = also { config = config.copy(width = resolveDimen(context, "width", res, px).toInt()) }
  @JvmOverloads
  fun height(@DimenRes res: Int? = null, px: Float? = null) = also { config = config.copy(height = resolveDimen(context, "height", res, px).toInt()) }

  /**
   * Runs init against this dialog, shows it, and returns the same dialog for chaining.
   */
  fun show(init: TimeRangePickerDialog.() -> Unit) = also { it.init(); it.show() }

  /**
   * init and show run on each subscription rather than when rxShow is called, and subscribeOn
   * keeps them on the main thread.
   */
  fun rxShow(cancelAcceptsInput: Boolean = true, init: TimeRangePickerDialog.() -> Unit) : Observable<TimeRange> {
    return Observable
        .create<TimeRange> { emitter ->
          init()
          // The listener clears itself before emitting, so a second click cannot emit again after
          // completion.
          onEndTimeClickedListener = {
            onEndTimeClickedListener = null
            dismiss()
            emitter.onNext(timeRange)
            emitter.onComplete()
          }
          // Cancel completes the stream, and it emits the current range first only when
          // cancelAcceptsInput is true.
          setOnCancelListener {
            onEndTimeClickedListener = null
            dismiss()
            if (cancelAcceptsInput) {
              emitter.onNext(timeRange)
            }
            emitter.onComplete()
          }
          // Disposing clears the click listener and cancels the dialog; the resulting cancel
          // callback's emissions are ignored because the emitter is already disposed.
          emitter.setDisposable(object: Disposable {
            override fun isDisposed() = emitter.isDisposed
            override fun dispose() {
              onEndTimeClickedListener = null
              cancel()
            }
          })
          show()
        }
        .subscribeOn(AndroidSchedulers.mainThread())
  }

  /**
   * Copies each non-null setting onto the view. The title can only be set through config because
   * it has no alias property.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    config.title?.let { view.title = it.fromHtml() }
    config.message?.let { view.message = it.fromHtml() }
    config.caption?.let { view.caption = it.fromHtml() }
    config.startHour?.let { view.startHour = it }
    config.startMinute?.let { view.startMinute = it }
    config.endHour?.let { view.endHour = it }
    config.endMinute?.let { view.endMinute = it }
    config.is24Hour?.let { view.is24Hour = it }
    config.allowPastTime?.let { view.allowPastTime = it }
    config.width?.let { setWidth(it) }
    config.height?.let { setHeight(it) }
  }
}
