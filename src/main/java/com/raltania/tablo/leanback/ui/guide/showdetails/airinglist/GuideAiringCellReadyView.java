/*
 * Shows a loaded airing as a guide list row. The number and title sit at the left, the new and
 * live badges follow the title, and at the right either the air date (or a now-playing label) or a
 * schedule pill appears, with a schedule indicator in the top-right corner.
 * onUpdateSelectedAppearance fades the air date and indicator against the pill and interpolates
 * text sizes. onMeasure narrows the title to the space left over, and onLayout places every child
 * by hand using that width and the mTitleWidthAdjusted flag. Setters fill in the data, and
 * clearValues resets it on detach.
 */
package com.raltania.tablo.leanback.ui.guide.showdetails.airinglist;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.common.base.Optional;
import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.indicators.AiringCellStatusIndicator;
import com.raltania.tablo.leanback.ui.common.indicators.ScheduleStateIndicatorView;
import com.raltania.tablo.leanback.ui.widgets.ScheduleQualifierView;
import com.raltania.tablo.model.objects.guide.AiringScheduleState;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.viewmodel.leanback.guide.Qualifiers;

@SuppressWarnings({"UnusedDeclaration", "ClassWithTooManyFields"})
public final class GuideAiringCellReadyView extends GuideAiringCellContentView
{
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_guide_airing_cell_ready;

    @NonNull
    private AiringCellStatusIndicator mScheduleIndicator;
    @NonNull
    private ScheduleStateIndicatorView mSchedulePill;
    @NonNull
    private ScheduleQualifierView mQualifierNew;
    @NonNull
    private ScheduleQualifierView mQualifierLive;
    @NonNull
    private TextView mAirDate;
    @NonNull
    private TextView mNumber;
    @NonNull
    private TextView mTitle;

    // Set by onMeasure when the title had to be narrowed. onLayout then drops the gap before the
    // new badge.
    private boolean mTitleWidthAdjusted;

    // The last text given to setAirDate. It is kept so that setNowPlaying(false) can restore it
    // after the now-playing label has replaced it.
    @Nullable
    private String mAirDateText;
    // While this is true, setAirDate only stores its text and does not display it.
    private boolean mIsNowPlaying;

    // Horizontal insets read from dimensions. onMeasure and onLayout use them instead of the
    // view's padding.
    private int mPaddingStart;
    private int mPaddingEnd;

    // The number text size in pixels at selection 0 and 1, used by the interpolation in
    // onUpdateSelectedAppearance.
    private float mNormalNumberTextSize;
    private float mSelectedNumberTextSize;

    // The title text size in pixels at selection 0 and 1.
    private float mNormalTitleTextSize;
    private float mSelectedTitleTextSize;

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellReadyView(final Context context)
    {
        super(context);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellReadyView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    public GuideAiringCellReadyView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressWarnings("UnusedDeclaration")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GuideAiringCellReadyView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                                    final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
        final Context context = getContext();
        inflate(context, LAYOUT_RESOURCE_ID, this);
        // The cell's focus reaches the qualifiers (through the container), whose background turns
        // dark under their light focused text.
        setDuplicateParentStateEnabled(true);

        // The cast truncates the pixel dimension toward zero.
        mPaddingStart = (int) context.getResources()
                                     .getDimension(R.dimen.common_element_horizontal_margin);

        mPaddingEnd = (int) context.getResources()
                                   .getDimension(R.dimen.common_element_triple_horizontal_margin);

        mNormalTitleTextSize = context.getResources()
                                      .getDimension(R.dimen.common_font_size_body);

        mSelectedTitleTextSize = context.getResources()
                                        .getDimension(R.dimen.common_font_size_subheadline);

        mNormalNumberTextSize = context.getResources()
                                       .getDimension(R.dimen.common_font_size_detail);

        mSelectedNumberTextSize = context.getResources()
                                         .getDimension(R.dimen.common_font_size_body);

        mTitle = (TextView) findViewById(R.id.title);
        mNumber = (TextView) findViewById(R.id.number);
        mAirDate = (TextView) findViewById(R.id.airDate);
        // Qualifier flags: 1 = live, 2 = new
        mQualifierNew = (ScheduleQualifierView) findViewById(R.id.qualifierNew);
        // Each badge is fixed to one qualifier here. setQualifiers later only changes which badges
        // are visible.
        mQualifierNew.setQualifier(new Qualifiers(Qualifiers.NEW));
        mQualifierLive = (ScheduleQualifierView) findViewById(R.id.qualifierLive);
        mQualifierLive.setQualifier(new Qualifiers(Qualifiers.LIVE));
        mSchedulePill = (ScheduleStateIndicatorView) findViewById(R.id.scheduleIndicatorPill);
        mScheduleIndicator = (AiringCellStatusIndicator) findViewById(R.id.scheduleIndicator);
        mScheduleIndicator.setCornerRadiusPx(getResources().getDimensionPixelSize(R.dimen.common_vertical_list_item_label_container_corner_radius));
        // A new cell starts unselected: the air date shows and the schedule pill is hidden.
        onUpdateSelectedAppearance(0f);
    }

    @Override
    public void setQualifierLabelTextColor(final int color)
    {
        // Only the badges change colour here. The title and other labels are coloured by
        // setLabelTextColor.
        mQualifierNew.setTextColor(color);
        mQualifierLive.setTextColor(color);
    }

    @Override
    public void setLabelTextColor(final int color)
    {
        // The air date and the schedule pill share the label colour. The corner indicator is not
        // recoloured.
        mTitle.setTextColor(color);
        mNumber.setTextColor(color);
        mAirDate.setTextColor(color);
        mSchedulePill.setTextColor(color);
    }

    @Override
    public void onUpdateSelectedAppearance(final float selectedFactor)
    {
        // For example, a factor of 0.5 gives alpha 0.5 to the air date, the indicator and the
        // pill. At 1 the air date and indicator are hidden and the pill is fully shown. Math.max
        // keeps the alpha at 0 or above for factors over 1.
        mAirDate.setAlpha(Math.max(0f, 1f - selectedFactor));
        mScheduleIndicator.setAlpha(Math.max(0f, 1f - selectedFactor));
        mSchedulePill.setAlpha(selectedFactor);

        // The title goes from the body size at 0 to the subheadline size at 1. The number goes
        // from the detail size to the body size.
        final float titleTextSize = MathUtil.lerp(mNormalTitleTextSize, mSelectedTitleTextSize, selectedFactor);
        final float numberTextSize = MathUtil.lerp(mNormalNumberTextSize, mSelectedNumberTextSize, selectedFactor);

        // The pixel sizes are converted to sp because TextView.setTextSize(float) reads its
        // argument in sp.
        final float titleTextSizeSp = UiUtils.convertPixelToSp(getContext(), titleTextSize);
        final float numberTextSizeSp = UiUtils.convertPixelToSp(getContext(), numberTextSize);
        mTitle.setTextSize(titleTextSizeSp);
        mNumber.setTextSize(numberTextSizeSp);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // FrameLayout first measures every child under its own rules. The title and pill are then
        // measured again with unspecified specs, which gives their natural widths.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mTitle.measure(0, 0);
        mSchedulePill.measure(0, 0);

        // Fit the title into whatever space the other children leave.
        final int viewWidth = getMeasuredWidth();
        final int viewWidthPadding = mPaddingStart + mPaddingEnd;
        final int availableViewWidth = viewWidth - viewWidthPadding;

        final int numberWidth = mNumber.getMeasuredWidth();
        final int titleWidth = mTitle.getMeasuredWidth();

        final int qualifierLiveWidth = mQualifierLive.getMeasuredWidth();
        final int qualifierLiveStartMargin = ((LayoutParams) mQualifierLive.getLayoutParams()).getMarginStart();
        final int qualifierLiveEndMargin = ((LayoutParams) mQualifierLive.getLayoutParams()).getMarginEnd();
        final int resolvedLiveSpacing = (qualifierLiveWidth + qualifierLiveStartMargin + qualifierLiveEndMargin);
        final int newQualifierWidth = mQualifierNew.getMeasuredWidth();
        final int qualifierNewStartMargin = ((LayoutParams) mQualifierNew.getLayoutParams()).getMarginStart();
        final int qualifierNewEndMargin = ((LayoutParams) mQualifierNew.getLayoutParams()).getMarginEnd();
        final int resolvedNewSpacing = (newQualifierWidth + qualifierNewStartMargin + qualifierNewEndMargin);

        // Only badges that are not GONE reserve width, so a hidden qualifier gives its space back
        // to the title.
        int qualifierWidth = 0;
        if (mQualifierLive.getVisibility() != GONE)
        {
            qualifierWidth += resolvedLiveSpacing;
        }

        if (mQualifierNew.getVisibility() != GONE)
        {
            qualifierWidth += resolvedNewSpacing;
        }

        final int airDateWidth = mAirDate.getMeasuredWidth();

        final int airDateStartMargin = ((LayoutParams) mAirDate.getLayoutParams()).getMarginStart();
        // While the air date is faded (alpha below 1, so during any selection), the pill's width
        // is reserved instead of the air date's. For example, with width 600 and insets of 20 and
        // 60, 520 is available. Subtracting a number of 40, one badge of 60 including margins, a
        // date margin of 10 and a date of 100 leaves 310 for the title. A natural title width of
        // 400 is clamped to 310, and mTitleWidthAdjusted becomes true.
        final int titleSimpleWidth =
                (availableViewWidth - numberWidth - qualifierWidth - airDateStartMargin -
                        (mAirDate.getAlpha() < 1f ? mSchedulePill.getMeasuredWidth() : airDateWidth));
        final int titleWidthClamped = Math.min(titleWidth, titleSimpleWidth);

        mTitleWidthAdjusted = (titleWidthClamped != titleWidth);

        final int clampedTitleWidthSpec = MeasureSpec.makeMeasureSpec(titleWidthClamped, MeasureSpec.EXACTLY);

        // The title keeps the height it measured unconstrained, and only its width is forced to
        // the clamped value.
        final int titleHeightSpec = MeasureSpec.makeMeasureSpec(mTitle.getMeasuredHeight(),
                MeasureSpec.EXACTLY);
        mTitle.measure(clampedTitleWidthSpec, titleHeightSpec);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
    {
        final int width = getMeasuredWidth();
        final int viewWidthPadding = mPaddingStart + mPaddingEnd;
        final int availableWidth = Math.max(0, width - viewWidthPadding);

        final int height = getMeasuredHeight();
        final int availableHeight = Math.max(0, height);

        // Positions are relative to this cell, and each child is placed left to right:
        // number, title, new, live.
        int layoutLeft = mPaddingStart;
        int layoutTop = top;
        int layoutRight = mPaddingStart;
        int layoutBottom = top + availableHeight;
        {
            // Center vertically
            final int titleHeight = mTitle.getMeasuredHeight();
            // The title is centred vertically within the measured height. For example, a height of
            // 80 and a title of 30 give top 25 and bottom 55.
            layoutTop = (availableHeight - titleHeight) / 2;
            layoutBottom = layoutTop + titleHeight;

            // Size the number and position to end on the title
            final int numberHeight = mNumber.getMeasuredHeight();
            // The number is bottom-aligned with the title. A number 20 tall next to the title
            // above spans 35 to 55.
            final int numberTop = layoutBottom - numberHeight;
            layoutRight += mNumber.getMeasuredWidth();
            mNumber.layout(layoutLeft, numberTop, layoutRight, layoutBottom);

            layoutLeft = layoutRight;
            layoutRight = layoutLeft + mTitle.getMeasuredWidth();
            mTitle.layout(layoutLeft, layoutTop, layoutRight, layoutBottom);
        }

        {
            final int qualifierNewStartMargin = ((LayoutParams) mQualifierNew.getLayoutParams()).getMarginStart();
            final int qualifierNewEndMargin = ((LayoutParams) mQualifierNew.getLayoutParams()).getMarginEnd();

            // When the title was narrowed, the start margin is left out, so the new badge sits
            // right against the shortened title.
            layoutLeft = layoutRight + (mTitleWidthAdjusted ? 0 : qualifierNewStartMargin);
            layoutRight = layoutLeft + mQualifierNew.getMeasuredWidth();

            final int layoutLiveQualifierMargin = ((LayoutParams) mQualifierLive.getLayoutParams()).getMarginStart();
            final int layoutLiveQualifierEndMargin =
                    ((LayoutParams) mQualifierLive.getLayoutParams()).getMarginEnd();

            final int qualifierNewHeight = mQualifierNew.getMeasuredHeight();
            layoutTop = (availableHeight - qualifierNewHeight) / 2;
            layoutBottom = layoutTop + qualifierNewHeight;

            mQualifierNew.layout(layoutLeft, layoutTop, layoutRight, layoutBottom);

            final int qualifierLiveHeight = mQualifierLive.getMeasuredHeight();
            layoutTop = (availableHeight - qualifierLiveHeight) / 2;
            layoutBottom = layoutTop + qualifierLiveHeight;

            // The live badge follows the new badge, separated by the new badge's end margin and
            // the live badge's start margin.
            layoutLeft = layoutRight + qualifierNewEndMargin + layoutLiveQualifierMargin;
            layoutRight = layoutLeft + mQualifierLive.getMeasuredWidth();

            mQualifierLive.layout(layoutLeft, layoutTop, layoutRight, layoutBottom);
        }

        {
            final int airDateHeight = mAirDate.getMeasuredHeight();
            layoutTop = (availableHeight - airDateHeight) / 2;
            layoutBottom = layoutTop + airDateHeight;
            // In this block layoutLeft holds the right edge. The air date and the pill both end at
            // width minus mPaddingEnd and overlap, and their alphas decide which one shows.
            layoutLeft = width - mPaddingEnd;
            layoutRight = layoutLeft - mAirDate.getMeasuredWidth();
            mAirDate.layout(layoutRight, layoutTop, layoutLeft, layoutBottom);

            final int schedulePillHeight = mSchedulePill.getMeasuredHeight();
            layoutTop = (availableHeight - schedulePillHeight) / 2;
            layoutBottom = layoutTop + schedulePillHeight;
            layoutLeft = width - mPaddingEnd;
            layoutRight = layoutLeft - mSchedulePill.getMeasuredWidth();
            mSchedulePill.layout(layoutRight, layoutTop, layoutLeft, layoutBottom);
        }

        {
            final int scheduleIndicatorWidth = mScheduleIndicator.getMeasuredWidth();
            // The corner indicator is pinned to the top-right corner with no inset.
            layoutLeft = width;
            layoutRight = layoutLeft - scheduleIndicatorWidth;
            layoutBottom = 0 + mScheduleIndicator.getMeasuredHeight();
            mScheduleIndicator.layout(layoutRight, 0, layoutLeft, layoutBottom);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Values are cleared after detach so that a reused cell does not briefly show the previous
        // airing.
        clearValues();
    }

    public void clearValues()
    {
        // Resets through the public setters. Calling setAirDate("") before setNowPlaying(false)
        // leaves empty date text and removes the play icon.
        setTitle("");
        setNumber(Optional.<String>absent());
        setQualifiers(new Qualifiers());
        setAirDate("");
        setNowPlaying(false);
        setScheduleState(AiringCellStatusIndicator.State.UNSCHEDULED);
    }

    public void setTitle(final String title)
    {
        mTitle.setText(title);
    }

    public void setNumber(final Optional<String> number)
    {
        if (!number.isPresent())
        {
            // INVISIBLE rather than GONE keeps the number measured, so its width still counts in
            // onMeasure and onLayout.
            mNumber.setVisibility(View.INVISIBLE);
            return;
        }

        mNumber.setVisibility(View.VISIBLE);
        mNumber.setText(number.get());
    }

    public void setQualifiers(final Qualifiers qualifiers)
    {
        final boolean isLive = qualifiers.contains(Qualifiers.LIVE);
        final boolean isNew = qualifiers.contains(Qualifiers.NEW);

        // GONE takes a badge out of the title width calculation in onMeasure.
        final int liveVisibility = (isLive ? View.VISIBLE : View.GONE);
        final int newVisibility = (isNew ? View.VISIBLE : View.GONE);

        mQualifierLive.setVisibility(liveVisibility);
        mQualifierNew.setVisibility(newVisibility);
    }

    public void setAirDate(final String airDate)
    {
        mAirDateText = airDate;
        // While now playing, the text is only stored. setNowPlaying(false) shows it later.
        if (!mIsNowPlaying)
        {
            mAirDate.setText(airDate);
        }
    }

    public void setNowPlaying(final boolean isPlaying)
    {
        mIsNowPlaying = isPlaying;
        if (!isPlaying)
        {
            final String airDate;
            {
                // mAirDateText is null only before the first setAirDate call. In that case the
                // date is cleared to an empty string.
                if (mAirDateText == null)
                {
                    airDate = "";
                }
                else
                {
                    airDate = mAirDateText;
                }
            }

            mAirDate.setText(airDate);
            // Removes the play icon that the now-playing branch adds.
            mAirDate.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            return;
        }

        final Context context = getContext();
        final String nowPlayingText = context.getString(R.string.common_now_playing);
        mAirDate.setText(nowPlayingText);

        final Drawable playIcon = ContextCompat.getDrawable(getContext(),
                R.drawable.ic_play_circle_filled_white_18dp);

        // SRC_ATOP keeps the icon's shape and paints it in the fill colour.
        playIcon.setColorFilter(ContextCompat.getColor(getContext(),
                R.color.tablo_fill_blue
        ), PorterDuff.Mode.SRC_ATOP);

        mAirDate.setCompoundDrawablesRelativeWithIntrinsicBounds(playIcon, null, null, null);
        final int drawablePadding = (int) (getContext().getResources()
                                                       .getDimension(R.dimen.common_element_horizontal_margin));
        mAirDate.setCompoundDrawablePadding(drawablePadding);
    }

    public void setScheduleState(final AiringCellStatusIndicator.State cellState)
    {
        // The corner indicator takes the cell state directly. The pill gets the matching
        // AiringScheduleState: UNSCHEDULED maps to NONE, and SCHEDULED and CONFLICT map to their
        // namesakes.
        mScheduleIndicator.update(cellState);

        switch (cellState)
        {
            case UNSCHEDULED:
                mSchedulePill.setScheduleState(AiringScheduleState.NONE);
                break;

            case SCHEDULED:
                mSchedulePill.setScheduleState(AiringScheduleState.SCHEDULED);
                break;

            case CONFLICT:
                mSchedulePill.setScheduleState(AiringScheduleState.CONFLICT);
                break;

            default:
                // Any other enum value reaches here and throws, after the corner indicator has
                // already been updated.
                throw new IllegalArgumentException("Unknown airing state: " + cellState);
        }
    }
}
