/*
 * ImageView that, from each of its three constructors, sets the scan checkmark as its image and a
 * dedicated background drawable, so views inflated from XML and built in code look the same.
 */
package com.raltania.tablo.leanback.ui.channelscan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.raltania.tablo.leanback.R;

public final class ChannelScanCheckMarkView extends ImageView {
    private static final String TAG = "ChannelScan\u2713View";

    public ChannelScanCheckMarkView(Context context) {
        super(context);
        initialize();
    }

    public ChannelScanCheckMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ChannelScanCheckMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // The null theme argument means both drawables are loaded without resolving theme
        // attributes.
        setImageDrawable(ResourcesCompat.getDrawable(
                getResources(),
                R.drawable.channel_scan_checkmark,
                null
        ));

        setBackground(ResourcesCompat.getDrawable(
                getResources(),
                R.drawable.channel_scan_checkmark_view_background,
                null
        ));
    }
}
