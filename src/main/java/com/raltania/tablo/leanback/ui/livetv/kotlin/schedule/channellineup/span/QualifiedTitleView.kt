/*
 * A frame view that shows one row: a title, then optional "new" and "live" badges, then an
 * airing-options qualifier, all centred vertically. Assigning `qualifiers` shows or hides the two
 * badges, and assigning `scheduleOffsets` is passed on to the airing-options view. `onMeasure`
 * first measures the children at their natural widths. If the row does not fit, it caps the title
 * at the width left after the visible badges. When the title fits, it collapses the fade overlay
 * to zero width. `onLayout` then places the title, lays the fader over the title's right end, and
 * puts each badge after the last visible item.
 */
package com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.span

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.widgets.AiringOptionsQualifierView
import com.raltania.tablo.leanback.ui.widgets.ScheduleQualifierView
import com.raltania.tablo.model.objects.guide.ScheduleOffsets
import com.raltania.tablo.ui.extensions.colorCompat
import com.raltania.tablo.ui.findView
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers

class QualifiedTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    
    companion object {
        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_schedule_span_qualified_title
    }

    private val title: TextView by findView(R.id.title)
    private val titleFader: View by findView(R.id.titleFader)
    private val qualifierNew: ScheduleQualifierView by findView(R.id.qualifierNew)
    private val qualifierLive: ScheduleQualifierView by findView(R.id.qualifierLive)
    private val airingOptionsQualifiers: AiringOptionsQualifierView by findView(R.id.airingOptionsQualifier)

    var text: CharSequence?
        get() = title.text
        set(value) {
            title.text = value
        }

    /**
     * The setter only runs on assignment, not for this default, so badge visibility stays as the
     * layout declares until `qualifiers` is first set.
     */
    var qualifiers: Qualifiers = Qualifiers()
        set(value) {
            field = value
            updateQualifiers()
        }

    /**
     * Only the start- and end-offset visibility flags of the airing-options view are read later in
     * `onMeasure`, to decide whether it takes width.
     */
    var scheduleOffsets: ScheduleOffsets? = null
        set(value) {
            field = value
            airingOptionsQualifiers.updateView(value)
        }

    init {
        // The child lookups below depend on this layout being inflated into this frame first.
        inflate(context, LAYOUT_RESOURCE_ID, this)
        // Qualifier flags: 2 marks "new", 1 marks "live"
        qualifierNew.setQualifier(Qualifiers(Qualifiers.NEW))
        qualifierLive.setQualifier(Qualifiers(Qualifiers.LIVE))
    }

    fun setFocusedAppearance(hasFocus: Boolean) {
        setTextColor(
            context.colorCompat(
                if (hasFocus) {
                    R.color.schedule_view_timespan_text_focused
                } else {
                    R.color.schedule_view_timespan_text_normal
                }
            )
        )
        // The airing-options text uses the opposite colour pair from the title: the normal colour
        // when focused and the focused colour when not.
        airingOptionsQualifiers.setTextColor(
            context.colorCompat(
                if (hasFocus) {
                    R.color.schedule_view_timespan_text_normal
                } else {
                    R.color.schedule_view_timespan_text_focused
                }
            )
        )
        qualifierLive.setFocusedAppearance(hasFocus)
        qualifierNew.setFocusedAppearance(hasFocus)
    }

    private fun setTextColor(color: Int) {
        title.setTextColor(color)
    }

    private fun updateQualifiers() {
        qualifierNew.visibility = visibilityForQualifier(qualifiers, Qualifiers.NEW)
        qualifierLive.visibility = visibilityForQualifier(qualifiers, Qualifiers.LIVE)
    }

    private fun visibilityForQualifier(qualifiers: Qualifiers, qualifier: Int): Int {
        // GONE rather than INVISIBLE, so a hidden badge takes no width; `onMeasure` and `onLayout`
        // both test for VISIBLE. Example: qualifiers holding only NEW gives new VISIBLE and live
        // GONE.
        return if (qualifiers.contains(qualifier)) View.VISIBLE else View.GONE
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The first pass uses an UNSPECIFIED width with the same size, so the title reports its
        // full unwrapped width before any cap is applied.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.UNSPECIFIED),
            heightMeasureSpec
        )

        // These casts throw ClassCastException unless the parent and this layout supply margin
        // layout params.
        val frameLayoutParams = layoutParams as ViewGroup.MarginLayoutParams
        val titleLayoutParams = title.layoutParams as ViewGroup.MarginLayoutParams
        val newLayoutParams = qualifierNew.layoutParams as ViewGroup.MarginLayoutParams
        val liveLayoutParams = qualifierLive.layoutParams as ViewGroup.MarginLayoutParams
        val optionsLayoutParams = airingOptionsQualifiers.layoutParams as ViewGroup.MarginLayoutParams

        val optionsVisible = airingOptionsQualifiers.isStartOffsetVisible || airingOptionsQualifiers.isEndOffsetVisible

        // Example: a spec size of 500 with margins of 10 on each side gives 480.
        var availableWidth = MeasureSpec.getSize(widthMeasureSpec) - frameLayoutParams.marginStart - frameLayoutParams.marginEnd
        var widthRequired = titleLayoutParams.marginStart + title.measuredWidth + titleLayoutParams.marginEnd

        if (qualifierNew.visibility == View.VISIBLE) {
            // The new badge's end margin is added only when live follows it (below), since that
            // margin is the gap between the two.
            widthRequired += newLayoutParams.marginStart + qualifierNew.measuredWidth
        }

        if (qualifierLive.visibility == View.VISIBLE) {
            widthRequired += liveLayoutParams.marginStart + qualifierLive.measuredWidth + liveLayoutParams.marginEnd
        }

        if (qualifierNew.visibility == View.VISIBLE && qualifierLive.visibility == View.VISIBLE) {
            widthRequired += newLayoutParams.marginEnd
        }

        // Worked example: title 400, new 8+60, live 8+50+8, and a new end margin of 4 give
        // 400+68+66+4 = 538, which is more than 480.
        if (optionsVisible) {
            widthRequired += optionsLayoutParams.marginStart + airingOptionsQualifiers.measuredWidth + optionsLayoutParams.marginEnd
        }

        // Keeps the title's natural width before the cap, to decide later whether the fader is
        // needed.
        var maxTitleWidth = title.measuredWidth
        if (widthRequired > availableWidth) {
            // In overflow, the width is recounted from the badges alone, always with the new
            // badge's end margin. In the example that is 72+66 = 138, leaving 480-138 = 342 for
            // the title.
            widthRequired = 0

            if (qualifierNew.visibility == View.VISIBLE) {
                widthRequired += newLayoutParams.marginStart + qualifierNew.measuredWidth + newLayoutParams.marginEnd
            }

            if (qualifierLive.visibility == View.VISIBLE) {
                widthRequired += liveLayoutParams.marginStart + qualifierLive.measuredWidth + liveLayoutParams.marginEnd
            }

            if (optionsVisible) {
                widthRequired += optionsLayoutParams.marginStart + airingOptionsQualifiers.measuredWidth + optionsLayoutParams.marginEnd
            }

            availableWidth -= widthRequired
        }

        // This pass sets this view's own measured size from the real spec. The title is then
        // re-measured with an AT_MOST cap and its previous height, replacing the frame's
        // measurement of it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        title.measure(
            MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(title.measuredHeight, MeasureSpec.EXACTLY)
        )
        // When the title fits (in the non-overflow example, 480 ≥ 400), the fader gets zero width
        // so no fade is drawn. In the overflow example, 342 < 400, so the fader keeps its width
        // and covers the cut-off end.
        if (availableWidth >= maxTitleWidth) {
            titleFader.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(titleFader.measuredHeight, MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val titleLayoutParams = title.layoutParams as ViewGroup.MarginLayoutParams
        val newLayoutParams = qualifierNew.layoutParams as ViewGroup.MarginLayoutParams
        val liveLayoutParams = qualifierLive.layoutParams as ViewGroup.MarginLayoutParams
        val optionsLayoutParams = airingOptionsQualifiers.layoutParams as ViewGroup.MarginLayoutParams

        var titleLeft: Int
        var titleTop: Int
        var titleRight: Int
        var titleBottom: Int

        var faderLeft: Int
        var faderTop: Int
        var faderRight: Int
        var faderBottom: Int

        var newLeft: Int
        var newTop: Int
        var newRight: Int
        var newBottom: Int

        var liveLeft: Int
        var liveTop: Int
        var liveRight: Int
        var liveBottom: Int

        var optionsLeft: Int
        var optionsTop: Int
        var optionsRight: Int
        var optionsBottom: Int

        // Children are placed in this view's own coordinates, not its parent's.
        val yCenter = (bottom - top) / 2

        // Frame padding is not applied here; the title starts at its own start margin.
        titleLeft = titleLayoutParams.marginStart
        titleTop = yCenter - title.measuredHeight / 2
        titleRight = titleLeft + title.measuredWidth
        titleBottom = titleTop + title.measuredHeight
        title.layout(titleLeft, titleTop, titleRight, titleBottom)

        // The fader ends at the title's right edge and uses the title's height, not its own.
        faderLeft = titleRight - (titleFader.measuredWidth)
        faderTop = yCenter - title.measuredHeight / 2
        faderRight = faderLeft + titleFader.measuredWidth
        faderBottom = faderTop + title.measuredHeight
        titleFader.layout(faderLeft, faderTop, faderRight, faderBottom)

        // The new badge is laid out even when GONE; in that case it is not drawn and the live
        // badge ignores its position.
        newLeft = titleRight + titleLayoutParams.marginEnd + newLayoutParams.marginStart
        newTop = yCenter - qualifierNew.measuredHeight / 2
        newRight = newLeft + qualifierNew.measuredWidth
        newBottom = newTop + qualifierNew.measuredHeight
        qualifierNew.layout(newLeft, newTop, newRight, newBottom)

        // Live follows the title by default, or the new badge when that is visible.
        liveLeft = titleRight + titleLayoutParams.marginEnd + liveLayoutParams.marginStart
        if (qualifierNew.visibility == View.VISIBLE) {
            liveLeft = newRight + newLayoutParams.marginEnd + liveLayoutParams.marginStart
        }
        liveRight = liveLeft + qualifierLive.measuredWidth
        liveTop = yCenter - qualifierLive.measuredHeight / 2
        liveBottom = liveTop + qualifierLive.measuredHeight
        qualifierLive.layout(liveLeft, liveTop, liveRight, liveBottom)

        // The options view follows the last visible item. The live check comes last, so it wins
        // when both badges are shown.
        optionsLeft = titleRight + titleLayoutParams.marginEnd + optionsLayoutParams.marginStart
        if (qualifierNew.visibility == View.VISIBLE) {
            optionsLeft = newRight + newLayoutParams.marginEnd + optionsLayoutParams.marginStart
        }
        if (qualifierLive.visibility == View.VISIBLE) {
            optionsLeft = liveRight + liveLayoutParams.marginEnd + optionsLayoutParams.marginStart
        }
        optionsRight = optionsLeft + airingOptionsQualifiers.measuredWidth
        optionsTop = yCenter - airingOptionsQualifiers.measuredHeight / 2
        optionsBottom = optionsTop + airingOptionsQualifiers.measuredHeight
        airingOptionsQualifiers.layout(optionsLeft, optionsTop, optionsRight, optionsBottom)
    }
}
