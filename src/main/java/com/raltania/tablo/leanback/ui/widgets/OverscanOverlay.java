/*
 * Marks the outer border of the screen that overscan may hide. Eight translucent views tile that
 * border and one outline view frames the inner area. init creates and adds all nine once, and
 * onLayout sizes them on each pass from the view's measured size, so no other state is kept
 * between layouts.
 */
package com.raltania.tablo.leanback.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.util.UiUtils;

/**
 * An overlay that provides developers with an easy way to view the safe area of their TVs. This
 * overlay should only be used in testing and should never be shown in a user facing application.
 */
public final class OverscanOverlay extends ViewGroup {

    /**
     * A fraction, not a percent: 0.05 keeps 5% of the width off each side, and 5% of the height
     * off the top and bottom.
     */
    private static final float SAFE_ZONE_PADDING_PERCENT = 0.05F;

    private View mTopLeft;
    private View mTop;
    private View mTopRight;
    private View mLeft;
    private View mRight;
    private View mBottomLeft;
    private View mBottom;
    private View mBottomRight;
    private View mSafeAreaOutline;

    public OverscanOverlay(Context context) {
        super(context);
        init(context);
    }

    public OverscanOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public OverscanOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public OverscanOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mTopLeft = createUnsafeAreaView();
        mTop = createUnsafeAreaView();
        mTopRight = createUnsafeAreaView();
        mLeft = createUnsafeAreaView();
        mRight = createUnsafeAreaView();
        mBottomLeft = createUnsafeAreaView();
        mBottom = createUnsafeAreaView();
        mBottomRight = createUnsafeAreaView();

        mSafeAreaOutline = new View(context);
        mSafeAreaOutline.setBackground(ContextCompat.getDrawable(context,
                R.drawable.leanback_drawable_overscan_safe_area));

        // Added after the eight border views, so it is drawn above them in the default child
        // drawing order.
        addView(mSafeAreaOutline);
    }

    /**
     * Each call also adds the new view as a child, so every field holds a view that is already in
     * the hierarchy.
     */
    private View createUnsafeAreaView() {
        View view = new View(getContext());
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white_alpha35));
        addView(view);
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.EXACTLY);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // For a 1920x1080 view this gives 96 px at left and right, and 54 px at top and bottom.
        int offsetHorizontal = Math.round(getMeasuredWidth() * SAFE_ZONE_PADDING_PERCENT);
        int offsetTop = Math.round(getMeasuredHeight() * SAFE_ZONE_PADDING_PERCENT);
        int offsetBottom = Math.round(getMeasuredHeight() * SAFE_ZONE_PADDING_PERCENT);

        // The edges come from l, t, r and b, which are first moved from the parent's coordinates
        // into this view's own coordinates, in which children are laid out.
        r -= l;
        b -= t;
        l = 0;
        t = 0;
        // Continuing the 1920x1080 example: left 96, right 1824, top 54, bottom 1026, which are
        // the edges of the inner area.
        int left = l + offsetHorizontal;
        int right = r - offsetHorizontal;
        int top = t + offsetTop;
        int bottom = b - offsetBottom;

        // These lines cut the view into a 3x3 grid; the eight outer cells are the unsafe bands and
        // the centre cell is left empty.
        mTopLeft.layout(l, t, left, top);
        mTop.layout(left, t, right, top);
        mTopRight.layout(right, t, r, top);

        mLeft.layout(l, top, left, bottom);
        mRight.layout(right, top, r, bottom);

        mBottomLeft.layout(l, bottom, left, b);
        mBottom.layout(left, bottom, right, b);
        mBottomRight.layout(right, bottom, r, b);


        int inset = UiUtils.convertDpToPixel(getContext(), 1);

        // The outline extends one dp past the inner area on every side, so its drawable sits on
        // the boundary rather than inside the safe area.
        mSafeAreaOutline.layout(left - inset, top - inset, right + inset, bottom + inset);
    }
}
