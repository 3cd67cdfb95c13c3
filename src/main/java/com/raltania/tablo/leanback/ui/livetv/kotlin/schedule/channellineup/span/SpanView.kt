/*
 * Displays one schedule-grid span, either an airing or an empty slot, as a title with qualifiers,
 * a schedule-state color bar, an optional empty background and a scroll chevron. Its width comes
 * from the span's duration, clipped at the schedule start and converted to pixels by the
 * coordinator of the enclosing ScheduleView. bind stores the span, refreshes each child, then
 * requests layout and recomputes visible-area padding twice: once at once and once on the main
 * thread after a 1 ms timer. Click and media-play key events go to the ScheduleView's listeners.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.span

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleGridView
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleView
import com.raltania.tablo.model.objects.guide.AiringScheduleState
import com.raltania.tablo.ui.findFirstParentWithType
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.extensions.drawableCompat
import com.raltania.tablo.ui.extensions.isClick
import com.raltania.tablo.ui.extensions.isKeyDown
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.math.round
import timber.log.Timber

class SpanView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    companion object {
        /**
         * Inflated by the first init block, which runs before the findView properties and the
         * second init block because Kotlin runs initializers in declaration order.
         */
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_schedule_span
    }

    init {
        inflate(context, LAYOUT_RESOURCE_ID, this)
    }

    private val content: ConstraintLayout by findView(R.id.content)
    private val emptyBackground: View by findView(R.id.emptyBackground)
    private val scrollChevron: ImageView by findView(R.id.scrollChevron)
    private val title: QualifiedTitleView by findView(R.id.qualifiedTitle)
    private val scheduleStateColor: View by findView(R.id.scheduleStateColor)

    /**
     * Normal padding handed to the coordinator in updateVisibleArea, which may replace it to keep
     * text on screen.
     */
    private val paddingHorizontal: Int by lazy {
        context.resources.getDimension(R.dimen.schedule_view_span_padding_horizontal).toInt()
    }
    private val paddingVertical: Int by lazy {
        context.resources.getDimension(R.dimen.schedule_view_span_padding_vertical).toInt()
    }

    /**
     * Holds the pending follow-up timer so that a new bind cancels the previous one before
     * starting its own.
     */
    private var updateVisibleAreaNextCycleDisposable: Disposable? = null

    /**
     * Null until bind runs; while null, onMeasure falls back to default measuring,
     * updateVisibleArea does nothing, and key dispatch falls through to super.
     */
    var span: ScheduleGridView.Span? = null
        private set

    /**
     * Kept as one instance so it can be attached in onAttachedToWindow and cleared in
     * onDetachedFromWindow.
     */
    private val focusChangeListener = OnFocusChangeListener { _, hasFocus ->
        onContentFocusChanged(hasFocus)
    }

    init {
        // Makes the inner content able to take focus, which is what triggers focusChangeListener.
        content.isFocusable = true

        val paddingX = context.resources.getDimension(R.dimen.schedule_view_span_padding_horizontal).toInt()
        val paddingY = context.resources.getDimension(R.dimen.schedule_view_span_padding_vertical).toInt()
        // Sets the starting padding from the same dimensions the lazy fields read, before any
        // visible-area adjustment.
        setPaddingRelative(paddingX, paddingY, paddingX, paddingY)
    }

    fun bind(item: ScheduleGridView.Span) {
        span = item

        updateTitle(item)
        updateScheduleState(item)
        updateQualifiers(item)
        updateEmptyBackgroundFill(item)

        // Has a side effect of causing a measure/layout cycle
        requestLayout()

        // Computes padding and chevron visibility from the current layout, which may not yet
        // reflect the new span.
        updateVisibleArea()

        // The layout may have more work to do after a requestLayout() call
        updateVisibleAreaNextCycleDisposable?.dispose()
        // Fires once about 1 ms later on the main thread, after the requested layout pass has had
        // a chance to run, and repeats the layout and visible-area update.
        updateVisibleAreaNextCycleDisposable = Observable.timer(1L, TimeUnit.MILLISECONDS)
                .take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe {
                    // Cause a measure/layout cycle and update the visible area again
                    requestLayout()
                    updateVisibleArea()
                }
    }

    private fun updateTitle(span: ScheduleGridView.Span) {
        // Only airings carry a title; every other span shows an empty string.
        title.text = when (span) {
            is ScheduleGridView.Span.Airing -> titleForAiring(span)
            else -> ""
        }
    }

    private fun titleForAiring(span: ScheduleGridView.Span.Airing): String {
        return span.airingData.showTitle
    }

    private fun updateScheduleState(span: ScheduleGridView.Span) {
        // A SCHEDULED or CONFLICT airing gets its own background; every other airing state and
        // every non-airing span gets the no-schedule one.
        val scheduleStateBackgroundDrawableResourceId = when (span) {
            is ScheduleGridView.Span.Airing -> {
                when(span.airingData.airingScheduleState) {
                    AiringScheduleState.SCHEDULED -> R.drawable.leanback_drawable_livetv_timespan_schedule_state_background_scheduled
                    AiringScheduleState.CONFLICT -> R.drawable.leanback_drawable_livetv_timespan_schedule_state_background_conflict
                    else -> R.drawable.leanback_drawable_livetv_timespan_schedule_state_background_no_schedule
                }
            }
            else -> R.drawable.leanback_drawable_livetv_timespan_schedule_state_background_no_schedule
        }
        scheduleStateColor.background = context.drawableCompat(scheduleStateBackgroundDrawableResourceId)
    }

    private fun updateQualifiers(span: ScheduleGridView.Span) {
        when (span) {
            is ScheduleGridView.Span.Airing -> {
                title.qualifiers = span.airingData.qualifiers
                // Offsets are passed through orNull, so the title receives null when none are
                // present.
                title.scheduleOffsets = span.airingData.offsets.orNull()
            }
            else -> {
                // Clears qualifiers and offsets left on the title by an earlier bind of an airing.
                title.qualifiers = Qualifiers()
                title.scheduleOffsets = null
            }
        }
    }

    private fun updateEmptyBackgroundFill(span: ScheduleGridView.Span) {
        // The empty background shows only for non-airing spans.
        emptyBackground.visibility = when (span) {
            is ScheduleGridView.Span.Airing -> INVISIBLE
            else -> VISIBLE
        }
    }

    private fun onContentFocusChanged(hasFocus: Boolean) {
        title.setFocusedAppearance(hasFocus)
        // The chevron is fully opaque when focused and half transparent otherwise.
        val opacity = if (hasFocus) 1f else 0.5f

        // Despite its name, this holds the color returned by colorCompat, which setColorFilter
        // then applies.
        val chevronColorResId = if (hasFocus) {
            scrollChevron.context.colorCompat(R.color.schedule_view_timespan_text_focused)
        } else {
            scrollChevron.context.colorCompat(R.color.schedule_view_timespan_text_normal)
        }

        scrollChevron.alpha = opacity
        scrollChevron.setColorFilter(chevronColorResId)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val scheduleView = findFirstParentWithType(ScheduleView::class.java)

        // Outside a ScheduleView there is no coordinator, so the parent's measure spec is used
        // unchanged.
        if (scheduleView == null) {
            Timber.d("onMeasure() scheduleView is null for span=${title.text}")
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        val coordinator = scheduleView.coordinator
        val span = span
        if (span == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        val scheduleStartTimestamp = coordinator.scheduleData.startDate.time
        // Example: the schedule starts at 10:00 and the span runs 9:30 to 10:30, so only 30
        // minutes count; a span ending before 10:00 gets 0 through maxOf.
        val spanDuration = when {
            span.start.time < scheduleStartTimestamp -> {
                maxOf(0, span.end.time - scheduleStartTimestamp)
            }
            else -> span.durationMs
        }

        val widthBasedOnDuration = round(coordinator.configuration.millisToPx(spanDuration)).toInt()

        // EXACTLY forces this width whatever the parent offered, so the duration alone sets the
        // span's width.
        val newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                widthBasedOnDuration,
                MeasureSpec.EXACTLY
        )

        // Runs before super.onMeasure so that any padding it sets is used when the FrameLayout
        // measures its children.
        updateVisibleArea()

        super.onMeasure(newWidthMeasureSpec, heightMeasureSpec)
    }

    /** Calculate the visible area and set padding if needed to keep the text visible on
     * screen as the content scrolls horizontally.  Also check if the scroll chevron should
     * be visible when it looks like text is cut off.
     */
    internal fun updateVisibleArea() {
        val span = span ?: return

        val scheduleView = findFirstParentWithType(ScheduleView::class.java) ?: return
        val coordinator = scheduleView.coordinator

        val scheduleStartDate = coordinator.scheduleData.startDate
        val scheduleStartTimestamp = scheduleStartDate.time
        val spanDuration = when {
            span.start.time < scheduleStartTimestamp -> {
                maxOf(0, span.end.time - scheduleStartTimestamp)
            }
            else -> span.durationMs
        }

        // When a span is clipped, the schedule start date replaces the span start, so the visible
        // part begins at the grid's left edge.
        val startElementOrDate = when {
            span.start.time < scheduleStartTimestamp -> scheduleStartDate
            else -> span.start
        }
        // Minimum block width is 75% of a time block, e.g. a 200 px block gives 150 px.
        val desiredSize = round(coordinator.configuration.blockWidthPx * 0.75).toInt()
        // Lets the coordinator set this view's padding for the part now on screen; its Boolean
        // result decides whether the chevron shows.
        val shouldEnableScrollChevron = coordinator.updatePaddingForVisibleArea(
                view = this,
                viewStartDate = startElementOrDate,
                viewDuration = spanDuration,
                normalPaddingStart = paddingHorizontal,
                normalPaddingTop = paddingVertical,
                normalPaddingEnd = paddingHorizontal,
                normalPaddingBottom = paddingVertical,
                minBlockWidth = desiredSize
        )

        updateScrollChevronVisible(shouldEnableScrollChevron)
    }

    fun updateScrollChevronVisible(visible: Boolean) {
        scrollChevron.visibility = if (visible) {
            // INVISIBLE rather than GONE keeps the chevron's space in the layout.
            VISIBLE
        } else {
            INVISIBLE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        content.onFocusChangeListener = focusChangeListener

        // Recomputes once attached, because the ancestor lookup needs a parent chain.
        updateVisibleArea()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        content.onFocusChangeListener = null
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean = when {
        // A click that cannot be dispatched, because there is no span or no ScheduleView, falls
        // back to super; play keys are consumed only when dispatchSpanPlayed succeeds.
        event?.isClick(0) == true -> dispatchSpanClicked() || super.dispatchKeyEvent(event)
        (event?.isKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY) == true || event?.isKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) == true) && dispatchSpanPlayed() -> true
        else -> super.dispatchKeyEvent(event)
    }

    private fun dispatchSpanClicked(): Boolean {
        val span = span ?: return false
        val scheduleView = findFirstParentWithType(ScheduleView::class.java) ?: return false
        // Returns true even when no listener is set, so the key event is still treated as handled.
        scheduleView.onSpanClickedListener?.invoke(span)
        return true
    }

    private fun dispatchSpanPlayed(): Boolean {
        val span = span ?: return false
        val scheduleView = findFirstParentWithType(ScheduleView::class.java) ?: return false
        scheduleView.onSpanPlayedListener?.invoke(span)
        return true
    }
}
