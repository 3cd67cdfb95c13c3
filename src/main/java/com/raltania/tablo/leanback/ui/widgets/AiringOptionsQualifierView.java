package com.raltania.tablo.leanback.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.viewmodel.common.options.show.OptionDisplayFormatter;

/**
 * This view displays the offset qualifiers if its applicable for a particular recording.
 * This view is visible only for AIRING rules. For non AIRING rules, this view is hidden
 * independent of applying offsets.
 * <p>
 * For AIRING rules, only the start/stop qualifiers with a non-zero offset are displayed,
 * and the separator is shown only when both are displayed.
 */
public class AiringOptionsQualifierView extends LinearLayout {
    /**
     * Inflated into this view itself, so the layout's root children become direct children of this
     * LinearLayout.
     */
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_livetv_airing_options_qualifier_view;

    // Views
    private LinearLayout mStartOptionContainer;
    private ImageView mStartOptionIcon;
    private TextView mStartOptionTime;
    private TextView mStartOptionTimeUnit;
    private LinearLayout mStopOptionContainer;
    private ImageView mStopOptionIcon;
    private TextView mStopOptionTime;
    private TextView mStopOptionTimeUnit;
    private View mSeparator;

    /**
     * Both colors are resolved once in init and applied to both qualifiers alike.
     */
    private int mQualifierBackgroundColor;
    private int mQualifierIconColor;

    public AiringOptionsQualifierView(Context context) {
        super(context);
        init();
    }

    public AiringOptionsQualifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AiringOptionsQualifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AiringOptionsQualifierView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Must run before the findViewById calls below, which read from the inflated layout.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        Resources res = getResources();
        // Children may draw outside the padding area, so the rounded qualifier backgrounds are not
        // clipped at the edge.
        this.setClipToPadding(false);

        mQualifierBackgroundColor = ContextCompat.getColor(getContext(),
                R.color.tablo_indicator_dark);
        mQualifierIconColor =
                ContextCompat.getColor(getContext(),
                        R.color.offset_qualifier_icon_color_unfocused);

        // Views
        mStartOptionContainer = (LinearLayout) findViewById(R.id.start_container);
        mStartOptionIcon = (ImageView) findViewById(R.id.options_start_icon);
        mStartOptionTime = (TextView) findViewById(R.id.options_start_time);
        mStartOptionTimeUnit = (TextView) findViewById(R.id.options_start_time_unit);
        mStopOptionContainer = (LinearLayout) findViewById(R.id.stop_container);
        mStopOptionIcon = (ImageView) findViewById(R.id.options_stop_icon);
        mStopOptionTime = (TextView) findViewById(R.id.options_stop_time);
        mStopOptionTimeUnit = (TextView) findViewById(R.id.options_stop_time_unit);
        mSeparator = findViewById(R.id.separator);

        mStartOptionTime.setTypeface(ResourcesCompat.getFont(getContext(), R.font.bentonsans_medium));
        mStartOptionTimeUnit.setTypeface(ResourcesCompat.getFont(getContext(), R.font.bentonsans_medium));
        mStopOptionTime.setTypeface(ResourcesCompat.getFont(getContext(), R.font.bentonsans_medium));
        mStopOptionTimeUnit.setTypeface(ResourcesCompat.getFont(getContext(), R.font.bentonsans_medium));

        // View appearance
        RoundedGradientDrawable background = new RoundedGradientDrawable();
        background.setColor(mQualifierBackgroundColor);
        background.setCornerRadius(res.getDimension(R.dimen.scheduleview_timespan_qualifier_corner_radius));

        // Each container gets its own drawable instance with the same color and corner radius.
        setContainerBackground(background);

        mStartOptionIcon.setImageResource(R.drawable.rec_options_bar_start_normal);
        mStopOptionIcon.setImageResource(R.drawable.rec_options_bar_end_normal);

        // SRC_ATOP keeps each icon's shape and replaces its pixels with the unfocused icon color.
        setIconColorFilter();
    }

    /**
     * Updates view with the given offsets. Returns true if either the start/stop
     * is set to non-zero value.
     *
     * @param offsets offsets object to apply to the view
     */
    public boolean updateView(ScheduleOffsets offsets) {
        // Stays false for a null offset source, a non-AIRING source, and when both offsets are
        // zero.
        boolean retVal = false;

        // Null offsets hide both qualifiers and the separator and report nothing shown.
        if (offsets == null) {
            clearView();
            return retVal;
        }

        // Only AIRING offsets are shown; any other source clears the view even if its offsets are
        // non-zero.
        boolean visible = offsets.getOffsetSource() == ScheduleOffsets.OffsetSource.AIRING;
        if (visible) {
            boolean isStartValid = setStartOffsets(offsets.getStartMs());
            boolean isStopValid = setEndOffsets(offsets.getEndMs());
            retVal = isStartValid || isStopValid;

            // The separator sits between the two qualifiers, so it is only meaningful when both
            // are shown.
            if (isStartValid && isStopValid) {
                mSeparator.setVisibility(VISIBLE);
            } else {
                mSeparator.setVisibility(GONE);
            }
        } else {
            clearView();
        }

        return retVal;
    }

    /**
     * Clears the qualifier view
     */
    public void clearView() {
        // A zero offset hides its container, so this hides both qualifiers without touching their
        // text.
        setStartOffsets(0);
        setEndOffsets(0);
        mSeparator.setVisibility(GONE);
    }

    public boolean isStartOffsetVisible() {
        return mStartOptionContainer.getVisibility() == VISIBLE;
    }

    public boolean isEndOffsetVisible() {
        return mStopOptionContainer.getVisibility() == VISIBLE;
    }

    private void setIconColorFilter() {
        mStartOptionIcon.setColorFilter(mQualifierIconColor, PorterDuff.Mode.SRC_ATOP);
        mStopOptionIcon.setColorFilter(mQualifierIconColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Sets start offsets from the given ms
     *
     * @param startMs start offset to set, if zero, hides the view
     *
     * @return if start offset is set, returns TRUE; if hidden, returns FALSE
     */
    private boolean setStartOffsets(long startMs) {
        // Only exactly zero hides the qualifier; negative offsets are formatted and shown like
        // positive ones.
        if (startMs != 0) {
            // The formatted text is expected to be "<number> <unit>" split on one space; with no
            // space, offset[1] throws ArrayIndexOutOfBoundsException, and extra words after the
            // unit are dropped.
            String[] offset =
                    OptionDisplayFormatter.formattedOffsetForLiveTVAiring(startMs)
                            .getLocalizedString(getContext()).split(" ");
            mStartOptionTime.setText(offset[0]);
            mStartOptionTimeUnit.setText(offset[1]);
            mStartOptionContainer.setVisibility(VISIBLE);
            return true;
        } else {
            mStartOptionContainer.setVisibility(GONE);
            return false;
        }
    }

    /**
     * Sets end offsets from the given ms
     *
     * @param endMs end offset to set, if zero, hides the view
     *
     * @return if end offset is set, returns TRUE; if hidden, returns FALSE
     */
    private boolean setEndOffsets(long endMs) {
        // Same rules as setStartOffsets: only zero hides it, and the text must contain a
        // space-separated number and unit.
        if (endMs != 0) {
            String[] offset =
                    OptionDisplayFormatter.formattedOffsetForLiveTVAiring(endMs)
                            .getLocalizedString(getContext()).split(" ");
            mStopOptionTime.setText(offset[0]);
            mStopOptionTimeUnit.setText(offset[1]);
            mStopOptionContainer.setVisibility(VISIBLE);
            return true;
        } else {
            mStopOptionContainer.setVisibility(GONE);
            return false;
        }
    }

    private void setContainerBackground(RoundedGradientDrawable background) {
        mStartOptionContainer.setBackground(background);
        mStopOptionContainer.setBackground(createQualifierBackground());
    }

    private RoundedGradientDrawable createQualifierBackground() {
        RoundedGradientDrawable drawable = new RoundedGradientDrawable();
        drawable.setColor(mQualifierBackgroundColor);
        drawable.setCornerRadius(getResources().getDimension(R.dimen.scheduleview_timespan_qualifier_corner_radius));
        return drawable;
    }

    /**
     * Sets text and text unit color
     *
     * @param color text color to set
     */
    public void setTextColor(int color) {
        // The color is applied to text only; the icons keep the color filter set in init.
        mStartOptionTime.setTextColor(color);
        mStartOptionTimeUnit.setTextColor(color);
        mStopOptionTime.setTextColor(color);
        mStopOptionTimeUnit.setTextColor(color);
    }
}
