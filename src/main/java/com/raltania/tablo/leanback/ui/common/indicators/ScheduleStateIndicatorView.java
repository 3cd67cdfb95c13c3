package com.raltania.tablo.leanback.ui.common.indicators;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.model.objects.guide.AiringScheduleState;

/**
 * Small pill telling whether an airing is scheduled to record or in conflict; shows nothing for
 * NONE.
 */
public final class ScheduleStateIndicatorView extends AppCompatTextView {
    private AiringScheduleState mScheduleState = AiringScheduleState.NONE;

    public ScheduleStateIndicatorView(@NonNull Context context) {
        super(context);
        init();
    }

    public ScheduleStateIndicatorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScheduleStateIndicatorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setSingleLine();
        setTextColor(ContextCompat.getColor(getContext(), R.color.tablo_text_light));
        update();
    }

    public AiringScheduleState getScheduleState() {
        return mScheduleState;
    }

    public void setScheduleState(@NonNull AiringScheduleState scheduleState) {
        mScheduleState = scheduleState;
        update();
    }

    private void update() {
        switch (mScheduleState) {
            case SCHEDULED:
                setText("SCHEDULED");
                setBackground(createBackground(R.color.tablo_fill_orange));
                break;
            case CONFLICT:
                setText("CONFLICT");
                setBackground(createBackground(R.color.tablo_fill_red));
                break;
            default:
                setText("");
                setBackground(null);
                break;
        }
    }

    private GradientDrawable createBackground(int colorResId) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(getResources().getDisplayMetrics().density * 4);
        drawable.setColor(ContextCompat.getColor(getContext(), colorResId));
        return drawable;
    }
}
