/*
 * Draws a filled triangular badge and uses the same triangle as the view's outline. init sets the
 * fill colour; each layout rebuilds the path from the view's smaller side, and the first layout
 * also installs the outline provider, which reads that same path. onDraw fills the latest path, so
 * it relies on a layout having run first.
 */
package com.raltania.tablo.leanback.ui.recordings.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.core.content.ContextCompat;

import com.raltania.tablo.leanback.R;

public class UnwatchedIndicator extends View {
    private static final String TAG = "UnwatchedRecIndicator";

    private Paint mBadgeStyle;
    private Path mBadgePath;

    /**
     * Stays false until the first layout installs the outline provider, so the provider is created
     * only once.
     */
    private boolean mDidSetOutlineProvider;

    public UnwatchedIndicator(Context context) {
        super(context);
        init();
    }

    public UnwatchedIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnwatchedIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UnwatchedIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mBadgeStyle = new Paint();
        mBadgeStyle.setColor(ContextCompat.getColor(getContext(), R.color.unwatched_indicator_badge_color));
        mDidSetOutlineProvider = false;
    }

    private void updateOutlineProvider() {
        // The provider reads the mBadgePath field each time the outline is requested, so it
        // follows whichever path the latest layout built.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setConvexPath(mBadgePath);
                outline.setAlpha(0.99f);
            }
        });
    }

    private void updateBadge(int width, int height) {
        mBadgePath = new Path();
        // The vertices are (0,0), (w,0) and (w,h): in a 40 by 40 square that is the half above the
        // diagonal from the top-left to the bottom-right corner. A triangle is convex, as
        // setConvexPath expects.
        mBadgePath.moveTo(0, 0);
        mBadgePath.lineTo(width, 0);
        mBadgePath.lineTo(width, height);
        mBadgePath.close();

        // The provider is installed only after a path exists, because it reads mBadgePath.
        if (!mDidSetOutlineProvider) {
            updateOutlineProvider();
            mDidSetOutlineProvider = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;
        // With the smaller side for both, a 60 by 40 view gives the triangle (0,0), (40,0),
        // (40,40).
        int size = Math.min(width, height);
        updateBadge(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mBadgePath, mBadgeStyle);
    }
}
