/*
 * Builds one frame tile of the trick-play film strip. Each constructor inflates the same layout
 * into this FrameLayout and caches the container, timestamp label and image views, and callers
 * then fill the tile through setTimestamp and setBitmap. On API 21 and above the content container
 * also gets an elevation, a black background and a background-based outline so that it casts a
 * shadow.
 */
package com.raltania.tablo.leanback.ui.player.trickplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;

/**
 * Visual representation for a Bif.Frame within the film strip view.
 */
public final class TrickFrameView extends FrameLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_trick_frame_layout;

    private ViewGroup mContentContainer;

    private TextView mTimestamp;

    private ImageView mImageView;

    public TrickFrameView(Context context) {
        super(context);
        init();
    }

    public TrickFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrickFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TrickFrameView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        mContentContainer = findViewById(R.id.contentContainer);
        mTimestamp = findViewById(R.id.timeStamp);
        mImageView = findViewById(R.id.imageView);

        // Clipping is turned off so that content drawn past this view's bounds, such as the
        // container's elevation shadow, is not cut off.
        setClipChildren(false);
        setClipToPadding(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initElevation();
            setClipToOutline(false);
        }
    }

    private void initElevation() {
        mContentContainer.setElevation(getResources().getDimension(R.dimen.player_filmstrip_view_frame_elevation));
        // The outline is taken from the background, so an opaque black background gives the shadow
        // a rectangular shape to follow.
        mContentContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
        mContentContainer.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
    }

    public void setTimestamp(long timestamp) {
        // The value is in milliseconds and is shown as interval text built by DisplayFormatter.
        mTimestamp.setText(DisplayFormatter.formattedIntervalMillis(timestamp));
    }

    public void setBitmap(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
    }
}
