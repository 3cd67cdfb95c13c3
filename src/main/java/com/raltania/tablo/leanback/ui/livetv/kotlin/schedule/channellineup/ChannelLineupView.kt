/*
 * Lays out one schedule row: a channel header beside a scrolling lineup fed by a
 * ChannelLineupAdapter. bind installs the adapter and shows its channel, while the scroll and
 * tuning members forward to the children. Focus moving between the two children goes through a
 * ChildFocusHelper. Focus entering the row lands on the lineup. The back key moves focus leftward,
 * first to the header and then out of the row.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleCoordinator
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleView
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.ui.extensions.isBack
import com.raltania.tablo.ui.findFirstParentWithType
import com.raltania.tablo.ui.findView
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.ChannelData
import timber.log.Timber

class ChannelLineupView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(
    context,
    attrs,
    defStyle
) {

    companion object {
        private val LAYOUT_RESOURCE_ID: Int =
            R.layout.leanback_view_schedule_row
    }

    init {
        // Runs before the property initializers below, so both children exist by the time they are
        // looked up.
        FrameLayout.inflate(context, LAYOUT_RESOURCE_ID, this)
    }

    private val channelView: ChannelView by findView(R.id.channel)
    private val lineupView: LineupView by findView(R.id.lineup)
    private val focusHelper: ChildFocusHelper = ChildFocusHelper(this) {
        listOf(
            channelView,
            lineupView
        )
    }.apply {
        setAllowSameOrientationExitNavigation(true)
    }

    // Both properties forward to the channel view.
    internal var tunerAnimator: ValueAnimator? by alias(channelView::tunerAnimator)
    internal var isTuned: Boolean by alias(channelView::isTuned)

    /**
     * Found by walking ancestors on every access. It throws if the row is not inside a
     * ScheduleView.
     */
    private val scheduleView: ScheduleView
        get() = findFirstParentWithType(ScheduleView::class.java)
            ?: throw IllegalStateException("ChannelLineupView is not attached to ScheduleView")

    /**
     * Read from the lineup's adapter, so it stays null until a ChannelLineupAdapter is bound.
     */
    internal val channel: ChannelData?
        get() = lineupView.lineupAdapter?.channel

    private fun bindChannel(channel: ChannelData) {
        channelView.bind(channel)
    }

    internal fun bind(adapter: ChannelLineupAdapter) {
        val current = lineupView.adapter
        // Rebinding the adapter already shown is a no-op, so its views are not discarded.
        if (adapter == current) return

        Timber.d("bind() channel = ${adapter.channel.number}")

        // The true flag asks the RecyclerView to remove and recycle the old adapter's views rather
        // than reuse them.
        lineupView.swapAdapter(adapter, true)
        bindChannel(adapter.channel)
    }

    internal fun resetScrollOffset(coordinator: ScheduleCoordinator) {
        lineupView.resetScrollOffset(coordinator)
    }

    internal fun scrollLineupBy(distanceX: Int, distanceY: Int) {
        lineupView.scrollBy(distanceX, distanceY)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Timber.d("onAttachedToWindow() channel = ${channel?.number}, channelLineupView = $this")
        focusHelper.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Timber.d("onDetachedFromWindow() channel = ${channel?.number}, channelLineupView = $this")
        focusHelper.onDetachedFromWindow()
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        Timber.d("focusSearch() focused = $focused, direction = $direction")
        // The helper decides first; a null answer falls back to normal focus search.
        val result = focusHelper.focusSearch(focused, direction) ?: super.focusSearch(focused, direction)
        Timber.d("focusSearch() result = $result")
        return result
    }

    override fun onRequestFocusInDescendants(
        direction: Int,
        previouslyFocusedRect: Rect?
    ): Boolean {
        Timber.d("onRequestFocusInDescendants() direction = $direction")
        // Focus entering the row always goes to the lineup, never the header.
        return lineupView.requestFocus(direction, previouslyFocusedRect)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is always consumed. Outside the header, it scrolls the schedule to offset 0 and
        // focuses the header. From the header, it focuses whatever the ScheduleView finds to the
        // left, and nothing if none is found.
        if (event.isBack(0)) {
            if (!channelView.hasFocus()) {
                scheduleView.scrollHorizontallyToOffset(0, true)
                channelView.requestFocus(View.FOCUS_LEFT)
            } else {
                scheduleView.focusSearch(channelView, View.FOCUS_LEFT)
                    ?.requestFocus(View.FOCUS_LEFT)
            }
            return true
        } else {
            return super.dispatchKeyEvent(event)
        }
    }
}
