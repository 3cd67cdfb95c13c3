/*
 * Header cell of a schedule's channel lineup, showing a channel's network name and number in two
 * label pairs: plain labels and a "tuned" overlay pair. An animator supplied from outside drives
 * the overlay. On each frame it is shown and faded in when isTuned is set, and hidden otherwise.
 * Click and play keys are passed up to the nearest ScheduleView ancestor's listeners, along with
 * the ChannelData from the last bind call.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.raltania.common.utils.MathUtil
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleView
import com.raltania.tablo.ui.extensions.isClick
import com.raltania.tablo.ui.extensions.isKeyDown
import com.raltania.tablo.ui.findFirstParentWithType
import com.raltania.tablo.ui.findView
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData

class ChannelView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), ValueAnimator.AnimatorUpdateListener {

    init {
        // Inflates the layout into this view so the findView lookups below resolve against its
        // children.
        inflate(context, LAYOUT_RESOURCE_ID, this)
    }

    private val content by findView<ViewGroup>(R.id.content)

    private val nameView by findView<TextView>(R.id.channelName)
    private val numberView by findView<TextView>(R.id.channelNumber)
    private val nameTunedView by findView<TextView>(R.id.channelNameTuned)
    private val numberTunedView by findView<TextView>(R.id.channelNumberTuned)

    /**
     * Stays null until bind is called; while it is null, click and play keys fall through to the
     * default FrameLayout dispatch.
     */
    private var channelData: ChannelData? = null

    var isTuned = false
    var tunerAnimator: ValueAnimator? = null
        set(value) {
            // Moves this view's update listener from the old animator to the new one; assigning
            // null only detaches.
            field?.removeUpdateListener(this)
            field = value
            value?.addUpdateListener(this)
        }

    var name: CharSequence
        get() = nameView.text
        set(value) {
            // Both label pairs always carry the same text, so fading the overlay in changes only
            // its appearance, not what it says.
            nameView.text = value
            nameTunedView.text = value
        }
    var number: CharSequence
        get() = numberView.text
        set(value) {
            numberView.text = value
            numberTunedView.text = value
        }

    fun bind(channel: ChannelData) {
        this.channelData = channel

        name = channel.network
        number = channel.number
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        tunerAnimator?.addUpdateListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // While detached, the animator stops updating this view; onAttachedToWindow re-adds the
        // listener.
        tunerAnimator?.removeUpdateListener(this)
    }

    private fun setTunedLabelsAlpha(alpha: Float) {
        nameTunedView.alpha = alpha
        numberTunedView.alpha = alpha
    }

    private fun showTunedLabels() {
        nameTunedView.visibility = View.VISIBLE
        numberTunedView.visibility = View.VISIBLE
    }

    private fun hideTunedLabels() {
        nameTunedView.visibility = View.GONE
        numberTunedView.visibility = View.GONE
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val lerp = MathUtil.lerp(0f, 1f, animation.animatedFraction)
        var alpha = 0f

        // isTuned is read on every frame, so changing it takes effect on the next animation
        // update.
        if (!isTuned) {
            hideTunedLabels()
        } else {
            showTunedLabels()
            // Only the tuned case uses the interpolated value; otherwise alpha stays 0 and the
            // overlay is GONE.
            alpha = lerp
        }

        setTunedLabelsAlpha(alpha)
        invalidate()
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event?.isClick(0) == true) {
            if (dispatchChannelClicked()) return true
        } else if (event?.isKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY) == true || event?.isKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) == true) {
            if (dispatchChannelPlayed()) return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun dispatchChannelClicked(): Boolean {
        val data = channelData ?: return false
        // If there is no ScheduleView ancestor, the event is not consumed here.
        val view = findFirstParentWithType(ScheduleView::class.java) ?: return false
        view.onChannelClickedListener?.invoke(data)
        // Returns true even when the ScheduleView has no listener set, so the key is still
        // consumed.
        return true
    }

    private fun dispatchChannelPlayed(): Boolean {
        val data = channelData ?: return false
        val view = findFirstParentWithType(ScheduleView::class.java) ?: return false
        view.onChannelPlayedListener?.invoke(data)
        return true
    }

    companion object {
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_schedule_channel
    }

}
