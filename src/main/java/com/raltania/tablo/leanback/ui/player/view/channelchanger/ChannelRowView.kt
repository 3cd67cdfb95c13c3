/*
 * Shows one channel's number, name and current and next airings as a single focusable row in the
 * player's channel changer. Assigning viewData pushes the channel, the tuned state and the airing
 * titles into the child views. While the view is attached, a once-per-second timer refreshes the
 * relative start-time labels. Focus changes recolour the text, switch the rounded background
 * between white and transparent, and scale the row to 103 percent. Detaching stops the timer and
 * snaps the row back to its unfocused look.
 */
package com.raltania.tablo.leanback.ui.player.view.channelchanger

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.model.kotlin.extensions.orElse
import com.raltania.tablo.ui.ColourConfig
import com.raltania.tablo.ui.ColourResources
import com.raltania.tablo.ui.common.RoundedGradientDrawable
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.findView
import com.raltania.tablo.viewmodel.leanback.livetv.Schedule.AiringData
import com.raltania.tablo.model.objects.guide.BroadcastState
import com.raltania.tablo.viewmodel.formatters.AiringDetailsFormatter
import com.raltania.tablo.viewmodel.localization.LocalizedString

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

import java.util.Date
import java.util.concurrent.TimeUnit

class ChannelRowView : FrameLayout
{
    companion object
    {
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_player_channel_changer_row
        // Each pair is turned into a ColourConfig with the view's context, and colourForFocus
        // later picks one of its two colours by focus state.
        private val CHANNEL_NUMBER_COLOURS = ColourResources(R.color.tablo_text_light, R.color.tablo_text_dark)
        private val CHANNEL_NAME_COLOURS = ColourResources(R.color.tablo_text_light_secondary, R.color.tablo_text_dark_secondary)
    }

    private val channelNameColours: ColourConfig = CHANNEL_NAME_COLOURS.toConfig(context)
    private val channelNumberColours: ColourConfig = CHANNEL_NUMBER_COLOURS.toConfig(context)

    // The setter writes the same text to the plain label and the tuned label, so the two copies
    // stay in step.
    private var channelNumber: String = ""
        set(value)
        {
            field = value

            channelNumberView.text = value
            channelNumberTunedView.text = value
        }

    private var channelName: String = ""
        set(value)
        {
            field = value

            channelNameView.text = value
            channelNameTunedView.text = value
        }

    // Holds the per-second subscription from onAttachedToWindow until onDetachedFromWindow; it is
    // null while the view is detached.
    private var timeDisposable: Disposable? = null

    // Assigning a value redraws the row at once through updateView, and null blanks it.
    var viewData: ChannelChanger.ChannelRowInfo? = null
        set(value)
        {
            field = value

            updateView(value)
        }

    // region view finders

    private val root: ViewGroup by findView(R.id.rootContainer)
    private val channelNumberView: TextView by findView(R.id.channelNumber)
    private val channelNameView: TextView by findView(R.id.channelName)
    private val channelNumberTunedView: TextView by findView(R.id.channelNumberTuned)
    private val channelNameTunedView: TextView by findView(R.id.channelNameTuned)
    private val currentAiringView: ChannelAiringView by findView(R.id.currentAiringView)
    private val nextAiringView: ChannelAiringView by findView(R.id.nextAiringView)

    // endregion

    // region construction

    constructor(context: Context) : super(context)
    {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
    {
        init(context)
    }

    private fun init(context: Context)
    {
        // Inflation must come first, because root and the other found views come from this layout.
        inflate(context, LAYOUT_RESOURCE_ID, this)

        isFocusable = true
        isFocusableInTouchMode = true
        // The row takes focus as one unit and its children never do, so onFocusChanged on this
        // view drives the whole highlight.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS

        // With clipping off, child content can draw past this row's bounds.
        clipChildren = false
        clipToPadding = false

        // The background starts transparent with the button corner radius.
        // setRoundedBackgroundColor casts root.background back to RoundedGradientDrawable, so the
        // background must stay this type.
        val backgroundDrawable = RoundedGradientDrawable()
        backgroundDrawable.setColor(context.colorCompat(R.color.transparent))
        backgroundDrawable.cornerRadius = resources.getDimension(R.dimen.common_button_corner_radius)

        root.background = backgroundDrawable
    }

    // endregion

    // region view updating

    var tunerAnimatedAlpha: Float = 0f
        set(value)
        {
            // Only the tuned copies fade. At 0 only the plain number and name show, and at 1 the
            // tuned copies are fully opaque over them.
            field = value

            channelNumberTunedView.alpha = value
            channelNameTunedView.alpha = value
        }

    private fun updateView(viewData: ChannelChanger.ChannelRowInfo?)
    {
        if (viewData == null)
        {
            clearView()
            return
        }

        channelName = viewData.channel.network
        channelNumber = viewData.channel.number

        // A tuned value of true gives VISIBLE and anything else gives INVISIBLE. INVISIBLE keeps
        // the labels' layout space, so the row does not shift as tuning changes.
        when (viewData.tuned)
        {
            true -> View.VISIBLE
            else -> View.INVISIBLE
        }.run()
        {
            channelNumberTunedView.visibility = this
            channelNameTunedView.visibility = this
        }

        // With a null airing the matching airing view is blanked, so no previous text remains.
        viewData.currentAiring?.run()
        {
            currentAiringView.showTitle = showTitle
            currentAiringView.airingTitle = airingTitle.orElse("")
        } ?: clearAiringView(currentAiringView)

        viewData.nextAiring?.run()
        {
            nextAiringView.showTitle = showTitle
            nextAiringView.airingTitle = airingTitle.orElse("")
        } ?: clearAiringView(nextAiringView)

        // The time labels are filled last, through the same path the timer uses each second.
        updateTimeLabels(viewData)
    }

    private fun updateTimeLabels(viewData: ChannelChanger.ChannelRowInfo)
    {
        // The formatter is taken as a function reference, so the update lambda below can call it
        // with a state and a date.
        val formatter: (BroadcastState, Date) -> LocalizedString = AiringDetailsFormatter::relativeDisplayTime

        // Both airings use one shared instant, so BroadcastState and the relative text agree
        // across the two labels.
        val now = Date()
        // The airing's start and end are compared with now to build a BroadcastState. That state
        // is formatted relative to now and localized into startsIn.
        val update = { airing: AiringData, view: ChannelAiringView ->
            view.startsIn = formatter(BroadcastState.create(airing.startDate, airing.endDate, now), now).getLocalizedString(context)
        }

        // A null airing is skipped, so its view keeps the blank startsIn that clearAiringView left
        // in it.
        viewData.currentAiring?.run { update(this, currentAiringView) }
        viewData.nextAiring?.run { update(this, nextAiringView) }
    }

    // startsIn is blanked here too, because updateTimeLabels never touches the view of a missing
    // airing.
    private fun clearAiringView(view: ChannelAiringView)
    {
        view.showTitle = ""
        view.airingTitle = ""
        view.startsIn = ""
    }

    private fun clearView()
    {
        channelNumberView.text = ""
        channelNameView.text = ""

        val clear = { view: ChannelAiringView ->
            view.showTitle = ""
            view.airingTitle = ""
            view.startsIn = ""
        }

        clear(currentAiringView)
        clear(nextAiringView)
    }

    // endregion

    // region lifecycle

    protected override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()

        // interval(0, 1 second) emits at once and then every second. Ticks are observed on the
        // main thread because the handler writes to views.
        timeDisposable = Observable
            .interval(0, 1, TimeUnit.SECONDS)
            .toFlowable(BackpressureStrategy.LATEST)
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe()
            {
                // The handler reads the current viewData on each tick, so a newly assigned row is
                // refreshed without resubscribing, and a null one is skipped.
                viewData?.run { updateTimeLabels(this) }
            }
    }

    override fun onDetachedFromWindow()
    {
        super.onDetachedFromWindow()

        // Disposing stops the ticks so they no longer update a detached view, and nulling the
        // field marks the view as detached.
        timeDisposable?.dispose()
        timeDisposable = null

        // With immediate set to true, the unfocused colours and the scale of 1.0 apply without
        // animation, so the row is not left highlighted or scaled when it is attached again.
        updateAppearanceForFocusState(false, true)
    }

    // endregion

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)

        updateAppearanceForFocusState(gainFocus)
    }

    // For example, focused gives a white background, focus text colours and a scale of 1.03.
    // Unfocused gives a transparent background and a scale of 1.0. Immediate sets scaleX and
    // scaleY directly, and otherwise a view property animation runs to the target scale.
    private fun updateAppearanceForFocusState(focused: Boolean, immediate: Boolean = false)
    {
        channelNameView.setTextColor(channelNameColours.colourForFocus(focused))
        channelNumberView.setTextColor(channelNumberColours.colourForFocus(focused))
        setRoundedBackgroundColor(if (focused) context.colorCompat(R.color.white) else context.colorCompat(R.color.transparent))

        val scale = if (focused) 1.03f else 1.0f

        when (immediate)
        {
            true ->
            {
                scaleX = scale
                scaleY = scale
            }

            else ->
            {
                animate().scaleX(scale).scaleY(scale).start()
            }
        }
    }

    // The cast relies on init having installed a RoundedGradientDrawable on root.
    private fun setRoundedBackgroundColor(argb: Int)
    {
        (root.background as RoundedGradientDrawable).setColor(argb)
    }

    private val roundedBackgroundColor: Int
        get()
        {
            // Reads the colour back through the drawable's hackedColor property.
            return (root.background as RoundedGradientDrawable).hackedColor
        }
}
