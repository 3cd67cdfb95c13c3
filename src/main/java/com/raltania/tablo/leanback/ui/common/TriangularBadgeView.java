/*
 * Draws a right-angled triangle of one solid colour in the top-right corner of the view. It is
 * invisible until setColor replaces the transparent default paint. The shape is rebuilt from the
 * current width on every draw.
 */
package com.raltania.tablo.leanback.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public final class TriangularBadgeView extends View {

    private static final int DEFAULT_PAINT_COLOR = Color.TRANSPARENT;

    private Path mPath;
    private Paint mPaint;

    public TriangularBadgeView(Context context) {
        super(context);
        init();
    }

    public TriangularBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TriangularBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TriangularBadgeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    private void init() {
        mPath = new Path();
        mPaint = new Paint();
        mPaint.setColor(DEFAULT_PAINT_COLOR);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        // Only the colour changes here, so a redraw is enough; the size stays the same.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Integer division rounds down: a width of 101 gives 50, so the triangle ends at x = 100.
        final int halfWidth = getWidth() / 2;

        //set up triangle in the top right corner
        mPath.reset();
        // For a width of 80, the points are (40,0), (80,0) and (80,40). Both legs are half the
        // width, and the view's height is not used.
        mPath.moveTo(halfWidth, 0);
        mPath.lineTo(halfWidth * 2, 0);
        mPath.lineTo(halfWidth * 2, halfWidth);
        mPath.lineTo(halfWidth, 0);
        mPath.close();

        canvas.drawPath(mPath, mPaint);
    }
}
