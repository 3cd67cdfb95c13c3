/*
 * Draws a triangular badge on a show grid cell, colored and labelled according to a State and a
 * count. The State enum maps each state to a color resource, to fallback text for when no count is
 * given, and to whether a recurring-schedule icon appears. update applies these to the badge,
 * count text and icon, and hides the whole indicator for BLANK.
 */
package com.raltania.tablo.leanback.ui.showgrid.item;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.TriangularBadgeView;

public final class ShowGridItemStatusIndicator extends RelativeLayout {

    /**
     * Each method switches over every constant; the default branches throw only if a constant is
     * added without a matching case.
     */
    public enum State {
        BLANK,
        RECORDINGS_UNWATCHED_COUNT,
        GUIDE_SCHEDULED_COUNT,
        MANUAL_PROGRAM_SCHEDULED_COUNT,
        GUIDE_SCHEDULED_RECURRING,
        MANUAL_PROGRAM_RECURRING,
        GUIDE_CONFLICT;

        /**
         * Returns a color resource id, which update resolves to a color. The two guide-scheduled
         * states share orange, and the two manual states share purple.
         */
        public int getColorReference() {
            switch (this) {
                case BLANK:                         return R.color.transparent;
                case RECORDINGS_UNWATCHED_COUNT:    return R.color.tablo_fill_blue;
                case GUIDE_SCHEDULED_COUNT:         return R.color.tablo_fill_orange;
                case MANUAL_PROGRAM_SCHEDULED_COUNT:return R.color.tablo_fill_purple;
                case GUIDE_SCHEDULED_RECURRING:     return R.color.tablo_fill_orange;
                case MANUAL_PROGRAM_RECURRING:      return R.color.tablo_fill_purple;
                case GUIDE_CONFLICT:                return R.color.tablo_fill_red;
                default:
                    throw new IllegalArgumentException("getColorReference not defined for " + this);
            }
        }

        /**
         * Used only when the count is zero or less. GUIDE_CONFLICT yields "!", so a conflict is
         * marked even without a count.
         */
        public String getDefaultText() {
            switch (this) {
                case BLANK:
                case RECORDINGS_UNWATCHED_COUNT:
                case GUIDE_SCHEDULED_COUNT:
                case MANUAL_PROGRAM_SCHEDULED_COUNT:
                case GUIDE_SCHEDULED_RECURRING:
                case MANUAL_PROGRAM_RECURRING:      return "";
                case GUIDE_CONFLICT:                return "!";
                default:
                    throw new IllegalArgumentException("getDefaultText not defined for " + this);
            }
        }

        /**
         * True only for the two recurring states, whose count text update replaces with the icon.
         */
        public boolean hasRecurringScheduleIcon() {
            switch (this) {
                case BLANK:
                case RECORDINGS_UNWATCHED_COUNT:
                case GUIDE_SCHEDULED_COUNT:
                case MANUAL_PROGRAM_SCHEDULED_COUNT:
                case GUIDE_CONFLICT:
                    return false;
                case GUIDE_SCHEDULED_RECURRING:
                case MANUAL_PROGRAM_RECURRING:      return true;
                default:
                    throw new IllegalArgumentException("getIconReference not defined for " + this);
            }
        }
    }

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_show_grid_item_status_indicator;
    /**
     * Last state passed to update; starts as BLANK.
     */
    private State mState;
    private TriangularBadgeView mBadgeView;
    private TextView mCountText;
    private ImageView mScheduleIcon;

    public ShowGridItemStatusIndicator(Context context) {
        super(context);
        init();
    }

    public ShowGridItemStatusIndicator(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowGridItemStatusIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShowGridItemStatusIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        mState = State.BLANK;
        mBadgeView = (TriangularBadgeView) findViewById(R.id.badge_view);
        mCountText = (TextView) findViewById(R.id.count);
        mScheduleIcon = (ImageView) findViewById(R.id.schedule_icon);
    }

    /**
     * Example: (RECORDINGS_UNWATCHED_COUNT, 3) shows "3" on blue, and (GUIDE_CONFLICT, 0) shows
     * "!" on red. BLANK with any count hides the view and leaves the badge color as it was.
     */
    public void update(State newState, int count) {
        mState = newState;
        mCountText.setText(count > 0 ? String.valueOf(count) : mState.getDefaultText());

        if (mState == State.BLANK) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
            int colorReference = mState.getColorReference();
            mBadgeView.setColor(ContextCompat.getColor(getContext(), colorReference));
        }

        // Recurring states override the text set above: the icon shows with no text. The exception
        // is GUIDE_SCHEDULED_RECURRING with a count below 1, which hides the icon and shows a dash
        // instead. MANUAL_PROGRAM_RECURRING always shows the icon.
        if (mState.hasRecurringScheduleIcon()) {
            mScheduleIcon.setVisibility(View.VISIBLE);
            mCountText.setText("");
            if (mState == State.GUIDE_SCHEDULED_RECURRING && count < 1) {
                mScheduleIcon.setVisibility(View.GONE);
                mCountText.setText("—");
            }
        } else {
            mScheduleIcon.setVisibility(View.GONE);
        }
    }
}
