/*
 * Compound view that inflates a row of five CircleViews and shows signal quality as a colored bar:
 * POOR lights one red circle, FAIR three orange and any other value all five green. Every
 * constructor runs initialize, which resolves the colors and collects the circles that
 * applyChannelQuality later recolors and shows or hides.
 */
package com.raltania.tablo.leanback.ui.channelscan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.CircleView;
import com.raltania.tablo.viewmodel.channelscan.ChannelQuality;

import java.util.Arrays;
import java.util.List;

public class ChannelQualityView extends LinearLayout {
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_channel_quality;
    private static final String TAG = "ChannelQualityView";
    private int mSignalGoodColor;
    private int mSignalFairColor;
    private int mSignalPoorColor;
    private List<CircleView> mCircles;

    public ChannelQualityView(Context context) {
        super(context);
        initialize(context);
    }

    public ChannelQualityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ChannelQualityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public ChannelQualityView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    private void initialize(Context context) {
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LAYOUT_RESOURCE_ID, this);
        mSignalPoorColor = ContextCompat.getColor(context, R.color.tablo_fill_red);
        mSignalFairColor = ContextCompat.getColor(context, R.color.tablo_fill_orange);
        mSignalGoodColor = ContextCompat.getColor(context, R.color.tablo_fill_green);
        // Order runs from circle1 to circle5, which the visibility loop relies on to light circles
        // from the first onward.
        mCircles = Arrays.asList(
                (CircleView)findViewById(R.id.circle1),
                (CircleView)findViewById(R.id.circle2),
                (CircleView)findViewById(R.id.circle3),
                (CircleView)findViewById(R.id.circle4),
                (CircleView)findViewById(R.id.circle5)
        );
    }

    public void applyChannelQuality(ChannelQuality channelQuality) {
        int lastVisibleItem;
        int color;

        // A null quality throws NullPointerException here, as switching on a null enum does in
        // Java.
        switch (channelQuality) {
            case POOR:
                color = mSignalPoorColor;
                lastVisibleItem = 0;
                break;
            case FAIR:
                color = mSignalFairColor;
                lastVisibleItem = 2;
                break;
            // GOOD and any other value share this branch, lighting every circle.
            default:
                color = mSignalGoodColor;
                lastVisibleItem = 4;
        }
        // All circles take the same color; for FAIR, lastVisibleItem is 2, so indexes 0 to 2 show
        // and 3 and 4 become INVISIBLE, which keeps their space so the bar's width does not
        // change.
        for(int i = 0; i < mCircles.size(); i++) {
            final CircleView circleView = mCircles.get(i);
            circleView.setCircleColor(color);
            circleView.setVisibility(i <= lastVisibleItem ? VISIBLE : INVISIBLE);
        }
    }
}
