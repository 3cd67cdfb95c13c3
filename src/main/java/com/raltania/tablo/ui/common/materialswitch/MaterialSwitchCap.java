/*
 * Draws one half of a circle: the circle drawing is clipped to the left or right half of the view.
 * MaterialSwitch uses a LEFT and a RIGHT cap as the rounded ends of its slot. The clip bounds are
 * recomputed whenever the size or cap type changes.
 */
package com.raltania.tablo.ui.common.materialswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.raltania.tablo.ui.common.CircleView;

class MaterialSwitchCap extends CircleView {
    public enum CapType {
        LEFT, RIGHT
    }

    private CapType mCapType;
    private int mClipRectL;
    private int mClipRectT;
    private int mClipRectR;
    private int mClipRectB;

    public MaterialSwitchCap(Context context) {
        super(context);
        // Every constructor defaults to LEFT, so updateClipRect always has a cap type.
        mCapType = CapType.LEFT;
        init();
    }

    public MaterialSwitchCap(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mCapType = CapType.LEFT;
        init();
    }

    public MaterialSwitchCap(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCapType = CapType.LEFT;
        init();
    }

    public MaterialSwitchCap(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mCapType = CapType.LEFT;
        init();
    }

    private void init() {
        setFocusable(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before the first layout the width is 0, so the clip set in setCapType is empty until the
        // size is known here.
        updateClipRect();
    }

    public void setCapType(CapType capType) {
        mCapType = capType;
        updateClipRect();
        requestLayout();
    }

    private void updateClipRect() {
        mClipRectT = 0;
        mClipRectB = getHeight();
        // For a 28-pixel-wide cap, LEFT keeps x 0 to 14 and RIGHT keeps x 14 to 28, across the
        // full height.
        switch (mCapType) {
            case LEFT: {
                mClipRectL = 0;
                mClipRectR = getWidth() / 2;
            }
            break;
            case RIGHT: {
                mClipRectL = getWidth() / 2;
                mClipRectR = getWidth();
            }
            break;
            default:
                throw new IllegalArgumentException("Unknown cap type");
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The clip must be applied before the superclass draws, so only the chosen half of its
        // circle is painted.
        canvas.clipRect(mClipRectL, mClipRectT, mClipRectR, mClipRectB);
        super.onDraw(canvas);
    }
}
