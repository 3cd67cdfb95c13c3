/*
 * A custom view lays out one schedule time span: a title, a fader over it, optional NEW and LIVE
 * qualifier badges and an optional airing-options badge. The qualifier and offset setters add or
 * replace child views. onLayout then works out how much room each group needs and decides which
 * badges fit. It slides the title and badges left when all three don't fit, and places the fader,
 * before the FrameLayout base positions every child from those layout params.
 */
package com.raltania.tablo.leanback.ui.livetv;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.widgets.AiringOptionsQualifierView;
import com.raltania.tablo.leanback.ui.widgets.ScheduleQualifierView;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers;

import java.util.List;

public final class TimeSpanContentView extends FrameLayout {
    /**
     * Unique id generated once at class load, so other code can find the fader child by id.
     */
    public static final int R_TITLE_FADER = generateViewId();

    /**
     * Qualifier badges in the order they were added; the index sets each badge's horizontal slot
     * in onLayout.
     */
    private List<ScheduleQualifierView> mQualifierViews;
    private View mTitleFader;

    private int mQualifierWidth;
    private int mQualifierMargin;
    private TimeSpanTitleView mTitleView;

    private int mTitleMarginStart;
    private int mTitleFaderWidth;

    private int mOffsetsQualifierWidth;
    private AiringOptionsQualifierView mOffsetsQualifier;
    /**
     * True only when the latest present offsets produced a view that was attached; onLayout reads
     * it before touching mOffsetsQualifier.
     */
    private boolean isOffsetQualifierAdded;

    public TimeSpanContentView(Context context) {
        super(context);
        init();
    }

    public TimeSpanContentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public TimeSpanContentView(Context context, AttributeSet attributeSet,
                               int i) {
        super(context, attributeSet, i);
        init();
    }

    public TimeSpanContentView(Context context, AttributeSet attributeSet,
                               int i, int j) {
        super(context, attributeSet, i, j);
        init();
    }

    private void init() {
        final Resources res = getResources();
        // Takes focus and pressed drawable state from the parent so the whole cell highlights
        // together.
        setDuplicateParentStateEnabled(true);
        mQualifierWidth = Math.round(getResources().getDimension(R.dimen.scheduleview_timespan_qualifier_width));
        mQualifierMargin = Math.round(res.getDimension(R.dimen.scheduleview_timespan_qualifier_margin));
        mTitleMarginStart = Math.round(getResources().getDimension(R.dimen.scheduleview_timespan_title_margin_start));
        mTitleFaderWidth = Math.round(getResources().getDimension(R.dimen.scheduleview_timespan_title_fader_width));
        mOffsetsQualifierWidth = Math.round(res.getDimension(R.dimen.livetv_airing_options_qualifier_width));
        mTitleView = new TimeSpanTitleView(getContext());
        // The title is added before the fader, so the fader is drawn above it; its params exist
        // only once addView has generated FrameLayout params.
        addView(mTitleView);
        final FrameLayout.LayoutParams layoutParams = (LayoutParams) mTitleView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.setMarginStart(mTitleMarginStart);

        mTitleFader = LayoutInflater.from(getContext()).inflate(R.layout.leanback_view_livetv_timespan_title_fader,
            this, false);
        mTitleFader.setId(R_TITLE_FADER);
        mTitleFader.setDuplicateParentStateEnabled(true);
        // Added after the title, so FrameLayout's draw order puts the fader on top of the text it
        // fades.
        addView(mTitleFader);
        final FrameLayout.LayoutParams faderLayoutParams =
                (FrameLayout.LayoutParams)mTitleFader.getLayoutParams();
        faderLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        faderLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        
        mQualifierViews = Lists.newArrayList();
    }

    public void setQualifiers(Qualifiers qualifiers) {
        // Badges from earlier calls are detached first, so repeated calls never stack duplicates.
        for (ScheduleQualifierView scheduleQualifierView:mQualifierViews) {
            removeView(scheduleQualifierView);
        }
        mQualifierViews.clear();
        // NEW is added before LIVE, so when both are set NEW takes slot 0 and sits nearer the
        // title.
        if (qualifiers.contains(Qualifiers.NEW)) {
            addQualifierForType(new Qualifiers(Qualifiers.NEW));
        }
        if (qualifiers.contains(Qualifiers.LIVE)) {
            addQualifierForType(new Qualifiers(Qualifiers.LIVE));
        }
    }

    private void addQualifierForType(Qualifiers q) {
        ScheduleQualifierView v = new ScheduleQualifierView(getContext());
        v.setQualifier(q);
        v.setStyle(ScheduleQualifierView.Style.DARK);
        addView(v);
        mQualifierViews.add(v);
    }

    public void setOffsetsQualifier(Optional<ScheduleOffsets> offsets) {
        // An absent value leaves any earlier offsets view and flag unchanged.
        if (offsets.isPresent()) {
            ScheduleOffsets optionsOffsets = offsets.get();
            removeView(mOffsetsQualifier);
            mOffsetsQualifier = new AiringOptionsQualifierView(getContext());
            // The new view is attached only when updateView reports it has something to show.
            if (mOffsetsQualifier.updateView(optionsOffsets)) {
                addView(mOffsetsQualifier);
                isOffsetQualifierAdded = true;
            } else {
                isOffsetQualifierAdded = false;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        // Each badge takes its width plus a margin on both sides, plus one trailing margin; with
        // width 40, margin 5 and two badges this is 2*(40+10)+5 = 105.
        final int qualifiersWidth = mQualifierViews.size()
                * (mQualifierWidth + mQualifierMargin * 2) + mQualifierMargin;
        final int titleWidth = mTitleView.getMeasuredWidth()
                + mTitleMarginStart;
        final int optionsQualifierWidth = mOffsetsQualifierWidth
                + mQualifierMargin * 2;

        // Capture how much room we have available...
        final int availableWidth = Math.max(0, right - left);

        // Determine the amount of space needed for each element in the
        // layout...
        final int titleRequiredWidth = titleWidth;
        final int qualifiersRequiredWidth = qualifiersWidth;
        final int allRequiredWidth = titleRequiredWidth
                + qualifiersRequiredWidth + optionsQualifierWidth;

        // Do we have enough room to display dynamic qualifiers? The check
        // leaves out the trailing margin of the qualifiers.
        final boolean showQualifiers = availableWidth > (qualifiersRequiredWidth - mQualifierMargin);
        // The options badge is tested on its own width when the qualifiers are hidden, and
        // otherwise on the room left after them.
        final boolean showOptionsQualifier = showQualifiers ? availableWidth > (qualifiersRequiredWidth - mQualifierMargin + optionsQualifierWidth)
                : (availableWidth > optionsQualifierWidth);
        // Overlap happens only when both badge groups fit on their own but title plus badges
        // exceed the width; with title 110, badges 105 and options 40 in 200px, 255 > 200.
        boolean overlapTitleWithQualifiers = showQualifiers
                && showOptionsQualifier && allRequiredWidth > availableWidth;

        int titleExcess = 0;
        if (overlapTitleWithQualifiers) {
            // If we're going to overlap the title and Qualifiers, then
            // determine by how much...
            titleExcess = allRequiredWidth - availableWidth;
        }

        // x is where the title region ends and the badges begin.
        int x = titleWidth - titleExcess;
        
        for (int i = 0; i < mQualifierViews.size(); ++i) {
            final ScheduleQualifierView v = mQualifierViews.get(i);
            LayoutParams lp = (LayoutParams)v.getLayoutParams();
            lp.gravity = Gravity.CENTER_VERTICAL;
            // Slot i starts two margins after x, then one margin and one width per earlier badge:
            // with x 55, badge 0 sits at 65 and badge 1 at 110.
            lp.leftMargin = x + mQualifierMargin * 2 + mQualifierMargin
                    * i + mQualifierWidth * i;
            if (showQualifiers) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }

        // Skipped when no offsets view is attached, since mOffsetsQualifier may be null or
        // detached.
        if (isOffsetQualifierAdded) {
            LayoutParams lp = (LayoutParams) mOffsetsQualifier
                    .getLayoutParams();
            lp.gravity = Gravity.CENTER_VERTICAL;
            if (showOptionsQualifier && showQualifiers) {
                // Placed one margin past the qualifier block; with the numbers above, 55+105+5 =
                // 165.
                lp.leftMargin = x + qualifiersWidth + mQualifierMargin;
                mOffsetsQualifier.setVisibility(View.VISIBLE);
            } else if (showOptionsQualifier && !showQualifiers) {
                lp.leftMargin = x + mQualifierMargin;
                mOffsetsQualifier.setVisibility(View.VISIBLE);
            } else {
                mOffsetsQualifier.setVisibility(View.GONE);
            }
        }

        FrameLayout.LayoutParams faderLayoutParams = (LayoutParams) mTitleFader.getLayoutParams();
        // Clamped so the fader's solid part stays within the view: never negative and never past
        // availableWidth minus its width.
        x = Math.max(0, Math.min(availableWidth - mTitleFaderWidth, x));
        // The fader starts at the end of the title and spans the available
        // width so it can be aligned to the right.
        faderLayoutParams.leftMargin = x;
        faderLayoutParams.width = availableWidth;
        // When overlapping, the fader is centred half its width before the first visible badge
        // (65-10 = 55 with a 20px fader), so the title fades out under the badges.
        if (overlapTitleWithQualifiers && mQualifierViews.size() > 0) {
            final ScheduleQualifierView v = mQualifierViews.get(0);
            LayoutParams lp = (LayoutParams)v.getLayoutParams();
            faderLayoutParams.leftMargin = Math.max(0, lp.leftMargin - (mTitleFaderWidth / 2));
        } else if (overlapTitleWithQualifiers && isOffsetQualifierAdded) {
            LayoutParams lp = (LayoutParams) mOffsetsQualifier.getLayoutParams();
            faderLayoutParams.leftMargin = Math.max(0, lp.leftMargin - (mTitleFaderWidth / 2));
        }

        // Margins are written before the base pass, because FrameLayout positions children from
        // their layout params.
        super.onLayout(changed, left, top, right, bottom);
    }

}
