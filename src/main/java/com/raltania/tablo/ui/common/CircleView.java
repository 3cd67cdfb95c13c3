/*
 * Draws one filled, anti-aliased circle in the paint color, centered in the view and as large as
 * the shorter side allows. Measuring reports a square, and the center and radius are computed on
 * the first draw after each size change and reused until the next one.
 */
package com.raltania.tablo.ui.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.raltania.tablo.ui.util.ViewUtil;

public class CircleView extends View {

    private final Paint mPaint;
    private int mCircleCenterX;
    private int mCircleCenterY;
    private int mCircleRadius;
    /**
     * Cleared by onSizeChanged so onDraw recomputes center and radius for the new size.
     */
    private boolean mDrawValuesReady = false;

    public CircleView(Context context) {
        super(context);
        mPaint = new Paint();
        initialize();
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        initialize();
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint();
        initialize();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mPaint = new Paint();
        initialize();
    }

    private void initialize() {
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mDrawValuesReady = false;
    }

    public void setCircleColor(int color) {
        mPaint.setColor(color);
        // The color lives only in the paint, so invalidate is needed to redraw with it.
        invalidate();
    }

    public int getCircleColor() {
        return mPaint.getColor();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = ViewUtil.getSaneDefaultSize(10000, widthMeasureSpec);
        int height = ViewUtil.getSaneDefaultSize(10000, heightMeasureSpec);

        // Smaller of the two sizes on both axes: 200 by 120 measures as 120 by 120.
        int dimension = Math.min(width, height);
        setMeasuredDimension(dimension, dimension);
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();

        // Nothing to draw before layout gives a size; the cache stays unset so the first real draw
        // computes it.
        if (w == 0 || h == 0) {
            return;
        }

        if (!mDrawValuesReady) {
            mCircleCenterX = w / 2;
            mCircleCenterY = h / 2;
            // The radius fits the shorter half, so a 120 by 80 view gives center (60, 40) and
            // radius 40.
            mCircleRadius = Math.min(mCircleCenterX, mCircleCenterY);
            mDrawValuesReady = true;
        }

        canvas.drawCircle(mCircleCenterX, mCircleCenterY, mCircleRadius, mPaint);
    }
}
