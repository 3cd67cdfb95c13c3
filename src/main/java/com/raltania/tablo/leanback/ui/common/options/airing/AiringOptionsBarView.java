/*
 * Shows a read-only bar with the start and end recording offsets of an airing. Construction
 * inflates two item rows, gives them fixed labels and normal-state icons, and makes the bar
 * unfocusable. updateView then decides whether the bar is visible and fills in the formatted
 * values from a ScheduleOffsets.
 */
package com.raltania.tablo.leanback.ui.common.options.airing;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.google.common.base.Optional;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.model.objects.guide.ScheduleOffsets;
import com.raltania.tablo.viewmodel.common.options.show.OptionDisplayFormatter;
import com.raltania.tablo.viewmodel.localization.Localizable;

/**
 * Displays the start and end offsets of an airing's recording options. The bar is only visible
 * when the offsets come from the airing and at least one of them is non-zero.
 */
public class AiringOptionsBarView extends RelativeLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.airing_options_bar_view;

    private AiringOptionsBarItemView mStartOption;
    private AiringOptionsBarItemView mEndOption;

    public AiringOptionsBarView(Context context) {
        super(context);
        init();
    }

    public AiringOptionsBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AiringOptionsBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21)
    public AiringOptionsBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        // Turning off clip-to-padding lets the children draw into this view's padding area.
        setClipToPadding(false);

        mStartOption = findViewById(R.id.start_option);
        mEndOption = findViewById(R.id.end_option);

        mStartOption.setName(R.string.recording_options_button_start_text);
        mEndOption.setName(R.string.recording_options_button_stop_text);

        updateUnfocusedImages();

        // Don't allow this view to be focusable, even in touch mode.
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    /**
     * Hides the bar in three cases: there are no offsets, the offsets come from any source other
     * than the airing, or both offsets are zero. Example: source AIRING with start 0 and end
     * 120000 ms passes both checks, so the bar becomes visible and each row gets the text
     * OptionDisplayFormatter produces for its value.
     */
    public void updateView(Optional<ScheduleOffsets> offsets) {
        if (!offsets.isPresent()) {
            setVisibility(GONE);
            return;
        }

        ScheduleOffsets scheduleOffsets = offsets.get();
        boolean isPadded = scheduleOffsets.getOffsetSource() == ScheduleOffsets.OffsetSource.AIRING;
        // True when at least one of the two offsets is non-zero. Despite the name, it has nothing
        // to do with null.
        boolean isNonNull = !(scheduleOffsets.getStartMs() == 0 && scheduleOffsets.getEndMs() == 0);

        if (!isPadded || !isNonNull) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);

        // Get string values of the start and end offsets.
        Localizable start = OptionDisplayFormatter.formattedOffset(scheduleOffsets.getStartMs());
        Localizable end = OptionDisplayFormatter.formattedOffset(scheduleOffsets.getEndMs());

        // Each Localizable is turned into display text with this view's context before it is
        // handed to its row.
        String startString = start.getLocalizedString(getContext());
        mStartOption.setValue(startString);

        String endString = end.getLocalizedString(getContext());
        mEndOption.setValue(endString);
    }

    /**
     * Sets the normal-state icons. It is called only from init, so nothing here changes the icons
     * afterwards.
     */
    private void updateUnfocusedImages() {
        mStartOption.setImage(R.drawable.rec_options_bar_start_normal);
        mEndOption.setImage(R.drawable.rec_options_bar_end_normal);
    }
}
