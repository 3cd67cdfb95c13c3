/*
 * Shows a channel's number and name beside a clock that refreshes once a second while the view is
 * attached to a window. The layout is inflated in init, and the clock is written there so it has
 * text before any timer runs. onAttachedToWindow starts the one-second subscription and
 * onDetachedFromWindow disposes it, so at most one subscription is live at a time.
 */
package com.raltania.tablo.leanback.ui.player.view.content

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.findView
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Date
import java.util.concurrent.TimeUnit

class ChannelInfoView : FrameLayout {
    // region IDs

    companion object {
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_player_channel_info_view
    }

    // endregion

    // region Instance Variables

    private val channelNumberView by findView<TextView>(R.id.channelNumber)
    private val channelNameView by findView<TextView>(R.id.channelName)
    private val currentTimeView by findView<TextView>(R.id.currentTime)
    private val currentTimeMeridiemView by findView<TextView>(R.id.currentTimeMeridiem)

    private val formattedTimePattern = "(\\d\\d?:\\d\\d) (AM|PM)".toRegex()

    /**
     * Holds the running clock subscription while attached; it is null before the first attach and
     * after each detach.
     */
    private var disposable: Disposable? = null

    // endregion

    // region Constructor(s)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    init {
        // This runs after whichever constructor was used, and inflating with this as the parent
        // adds the layout's children here for the view properties below to read.
        @Suppress("LeakingThis")
        inflate(context, LAYOUT_RESOURCE_ID, this)

        updateCurrentTime()
    }

    // endregion

    // region Properties

    var channelNumber: String
        get() = channelNumberView.text.toString()
        set(value) {
            channelNumberView.text = value
        }

    var channelName: String
        get() = channelNameView.text.toString()
        set(value) {
            channelNameView.text = value
        }

    var currentTime: String
        get() = currentTimeView.text.toString()
        set(value) {
            currentTimeView.text = value
        }

    var currentTimeMeridiem: String
        get() = currentTimeMeridiemView.text.toString()
        set(value) {
            currentTimeMeridiemView.text = value
        }

    // endregion

    // region Lifecycle

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Disposing first means an attach without a detach in between replaces the timer instead
        // of starting a second one.
        disposable?.dispose()
        disposable = setupBindings()

        // Observable.interval emits its first tick only after a full second, so the clock is
        // refreshed now rather than showing a stale time.
        updateCurrentTime()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Stops the ticks while off screen; ContentInfoView's removeAllViews leads here when it
        // swaps this view out.
        disposable?.dispose()
        disposable = null
    }

    // endregion

    // region Bindings

    private fun setupBindings(): Disposable {
        // Bundles the bindings into one Disposable so the lifecycle methods can stop them with a
        // single dispose.
        return compositeDisposable {
            +bindCurrentTime()
        }
    }

    private fun bindCurrentTime(): Disposable {
        return Observable.interval(1000L, TimeUnit.MILLISECONDS)
            .toFlowable(BackpressureStrategy.LATEST)
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                // observeOn puts this on the main thread, which is needed for changing TextView
                // text.
                updateCurrentTime()
            }
    }

    // endregion

    // region Helpers

    private fun updateCurrentTime() {
        this.currentTime = DisplayFormatter.formattedTime(Date())
        // The meridiem view is emptied on every update, so the formattedTime string is the only
        // time text shown.
        this.currentTimeMeridiem = ""
    }

    // endregion
}
