/*
 * Shows one airing as a focusable row in the conflict resolver: poster, titles, duration, schedule
 * state, new and live qualifiers, a play icon while it airs, and an optional timeline bar that
 * marks conflicting overlaps. Each constructor inflates the layout and then calls initialize,
 * which registers the text views, the row and its background with one FocusAppearanceCoordinator
 * that the timeline bar also shares. Callers fill the row through bindAiringViewData. Focus
 * changes and the enabled state derived from the airing restyle all registered parts together, and
 * that state also decides whether clicks go through.
 */
package com.raltania.tablo.leanback.ui.guide.conflicts

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.common.base.Optional
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.FocusAppearanceCoordinator
import com.raltania.tablo.leanback.ui.common.indicators.ScheduleStateIndicatorView
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemBackgroundView
import com.raltania.tablo.leanback.ui.widgets.ScheduleQualifierView
import com.raltania.tablo.model.dates.DateRange
import com.raltania.tablo.ui.common.RoundedGradientDrawable
import com.raltania.tablo.ui.dpToPx
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.findView
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers
import com.raltania.tablo.viewmodel.leanback.guide.conflicts.ConflictResolverVM
import java.util.Date
import kotlin.math.max
import kotlin.math.min

class ConflictResolverAiringView : FrameLayout {

    constructor(context: Context) : super(context) {
        // Inflation has to come first because initialize reads child views found by id in the
        // inflated layout.
        inflate(context, R.layout.leanback_view_conflict_resolver_airing, this)
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.leanback_view_conflict_resolver_airing, this)
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.leanback_view_conflict_resolver_airing, this)
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, R.layout.leanback_view_conflict_resolver_airing, this)
        initialize()
    }

    //-----------------------------------
                    //Views
    //-----------------------------------

    private val showPosterView: ShowGridItemBackgroundView by findView(R.id.showPosterImage)
    /**
     * Each child view is looked up by id in the layout that the constructors inflate.
     */
    private val showTitleView: TextView by findView(R.id.showTitle)
    private val airingTitleView: TextView by findView(R.id.airingTitle)
    private val weekdayTitleView: TextView by findView(R.id.weekdayTitle)
    private val airingDurationView: TextView by findView(R.id.airingDuration)
    private val airingScheduleStateView: ScheduleStateIndicatorView by findView(R.id.scheduleStateIndicator)
    private val playIconView: ImageView by findView(R.id.playIcon)
    private val qualifierNewView: ScheduleQualifierView by findView(R.id.qualifierNew)
    private val qualifierLiveView: ScheduleQualifierView by findView(R.id.qualifierLive)


    /**
     * The two labels and the bar between them are shown or hidden together by
     * setTimelineVisibility.
     */
    private val timelineStartView: TextView by findView(R.id.timelineStart)
    private val timelineBarView: AiringTimelineBar by findView(R.id.timelineBar)
    private val timelineEndView: TextView by findView(R.id.timelineEnd)

    //-----------------------------------
                  //Accessors
    //-----------------------------------

    var airingViewData: ConflictResolverVM.AiringViewData? = null

    //-----------------------------------
                  //Appearance
    //-----------------------------------

    private val backgroundDrawable by lazy {
        // Starts transparent with rounded corners; initialize hands it to the appearance
        // coordinator as its background drawable.
        RoundedGradientDrawable().apply {
            setCornerRadius(resources.getDimension(R.dimen.common_button_corner_radius))
            setColor(context.colorCompat(R.color.transparent))
        }
    }

    private val appearanceCoordinator by lazy {
        FocusAppearanceCoordinator(context, isInEditMode)
    }

    //-----------------------------------
                //Initialization
    //-----------------------------------

    private fun initialize() {
        // With the BACKGROUND outline provider, the elevation shadow follows the rounded drawable
        // instead of the view's plain rectangle.
        background = backgroundDrawable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outlineProvider = ViewOutlineProvider.BACKGROUND
        }

        appearanceCoordinator.apply {
            addTextView(showTitleView)
            addTextView(weekdayTitleView)
            addTextView(airingTitleView)
            addTextView(airingDurationView)
            addTextView(timelineStartView)
            addTextView(timelineEndView)
            // The row registers itself as the elevated view, so focus changes restyle the whole
            // row, not only its text.
            addElevatedView(this@ConflictResolverAiringView)
            addBackgroundDrawable(backgroundDrawable)
        }
        // The bar shares this coordinator, so its look follows the row's focus and enabled state.
        timelineBarView.focusAppearanceCoordinator = appearanceCoordinator
        // Forces an immediate first update so the row shows its starting look before any focus
        // change.
        appearanceCoordinator.requestUpdate(immediate = true, force = true)

        playIconView.apply {
            setImageResource(R.drawable.ic_play_arrow_white_18dp)
            setColorFilter(context.colorCompat(R.color.tablo_fill_blue), PorterDuff.Mode.SRC_ATOP)
        }

        // Qualifier codes: 2 = new, 1 = live
        qualifierNewView.setQualifier(Qualifiers(Qualifiers.NEW))
        qualifierLiveView.setQualifier(Qualifiers(Qualifiers.LIVE))
        // The light style keeps the qualifiers' dark text readable on the resolver's dark rows.
        qualifierNewView.setStyle(ScheduleQualifierView.Style.LIGHT)
        qualifierLiveView.setStyle(ScheduleQualifierView.Style.LIGHT)

        // Making the row focusable in touch mode lets it take focus on touch devices too, so
        // onFocusChanged can drive the coordinator there.
        isFocusable = true
        isFocusableInTouchMode = true
    }

    //-----------------------------------
                //Update View
    //-----------------------------------

    fun bindAiringViewData(airing: ConflictResolverVM.AiringViewData, timelineRange: DateRange? = null) {
        // The data is stored before the views are filled, so airingViewData always holds the last
        // bound airing. Setting the property directly does not refresh the views.
        airingViewData = airing
        updateViewForAiring(airing)
        timelineRange?.let {
            setTimelineVisibility(View.VISIBLE)
            // The range must be set before showOverlapsFor, because that method clamps each
            // overlap against the bar's current timelineRange.
            timelineBarView.timelineRange = it
            showOverlapsFor(airing.conflictOverlapRanges)
            timelineStartView.text = DisplayFormatter.formattedTime(it.startDate)
            timelineEndView.text = DisplayFormatter.formattedTime(it.endDate)
        } ?: setTimelineVisibility(View.GONE)
    }

    fun showOverlapsFor(overlapRanges: List<DateRange>) {
        // Each overlap is clamped to the timeline range: its start becomes the later of the two
        // starts and its end the earlier of the two ends. For example, a 20:00–21:00 timeline with
        // a 19:30–20:15 overlap gives a marked span of 20:00–20:15.
        timelineBarView.overlapRanges = overlapRanges.map {
            timelineBarView.timelineRange.run {
                DateRange(
                        Date(max(it.startDate.time, this.startDate.time)),
                        Date(min(it.endDate.time, this.endDate.time))
                )
            }
        }
    }

    private fun updateViewForAiring(airing: ConflictResolverVM.AiringViewData) {
        val title = airing.showTitle.getLocalizedString(context)

        showPosterView.apply {
            // The third value is true only when a poster URL is present.
            bindBackgroundInfo(ShowGridItemBackgroundView.BackgroundInfo(
                    Optional.of(title),
                    airing.showPosterImageURL,
                    airing.showPosterImageURL.isPresent
            ))
        }

        showTitleView.text = airing.showTitle.getLocalizedString(context)

        // When an airing title exists, it goes in the main slot and the weekday goes below it.
        // Otherwise the weekday moves into the main slot and the weekday line is cleared.
        airing.airingTitle?.let {
            airingTitleView.text = it.getLocalizedString(context)
            weekdayTitleView.text = airing.weekdayTitle.getLocalizedString(context)
        } ?: run {
            airingTitleView.text = airing.weekdayTitle.getLocalizedString(context)
            weekdayTitleView.text = ""
        }

        airingScheduleStateView.scheduleState = airing.airingScheduleState

        // The duration is end minus start in milliseconds; for example, a 30-minute airing gives
        // 1,800,000.
        airingDurationView.text = DisplayFormatter.formattedDurationMillis(
                airing.airingEnd.time - airing.airingStart.time
        )

        playIconView.visibility = if (airing.isAiringNow) View.VISIBLE else View.GONE
        qualifierNewView.visibility = if (airing.qualifiers.contains(Qualifiers.NEW)) View.VISIBLE else View.GONE
        qualifierLiveView.visibility = if (airing.qualifiers.contains(Qualifiers.LIVE)) View.VISIBLE else View.GONE
        // This reads the visibility set just above. When the play icon shows, the title sits flush
        // against it; when the icon is gone, an 8 dp start margin replaces the space it took.
        if (playIconView.visibility == View.VISIBLE) {
            (airingTitleView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = 0
                airingTitleView.layoutParams = this
            }
        } else {
            (airingTitleView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                marginStart = context.dpToPx(8)
                airingTitleView.layoutParams = this
            }
        }

        // This calls the overridden setEnabled, so only airings whose schedule state is requested
        // respond to clicks and get the enabled look.
        isEnabled = airing.airingScheduleState.isRequested
    }

    private fun setTimelineVisibility(visibility: Int) {
        timelineBarView.visibility = visibility
        timelineStartView.visibility = visibility
        timelineEndView.visibility = visibility
    }


    //-----------------------------------
                //Focus Handling
    //-----------------------------------

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // The focus change is forwarded after super, so the coordinator restyles its registered
        // views and the timeline bar.
        appearanceCoordinator.isFocused = gainFocus
    }

    //-----------------------------------
                //Enabled
    //-----------------------------------

    private var _enabled = true
    /**
     * super.setEnabled is never called, so the framework's enabled flag stays unchanged. Only
     * _enabled and the coordinator's look change.
     */
    override fun setEnabled(enabled: Boolean) {
        this._enabled = enabled
        appearanceCoordinator.isEnabled = enabled
    }

    override fun performClick(): Boolean {
        // When _enabled is false, the click is refused without calling super, so no click listener
        // runs and false is returned.
        return if (_enabled) super.performClick() else false
    }
}
