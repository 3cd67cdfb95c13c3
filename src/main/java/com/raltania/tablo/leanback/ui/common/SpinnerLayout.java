/*
 * Wraps arbitrary content with a progress spinner that is swapped in while work runs, implementing
 * ExecutingStateView so that setIsExecuting toggles between the two. Each constructor adds its own
 * ProgressBar as a child, initially GONE, and that bar must remain a child for the life of the
 * view. onMeasure sizes the layout from the content children alone, then fits the spinner within
 * that size.
 */
package com.raltania.tablo.leanback.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.raltania.tablo.ui.rx.ExecutingStateView;

public class SpinnerLayout extends FrameLayout implements ExecutingStateView
{
    private ProgressBar mProgressBar;

    @SuppressWarnings("unused")
    public SpinnerLayout(final Context context)
    {
        super(context);

        initialize(context);
    }

    @SuppressWarnings("unused")
    public SpinnerLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        initialize(context);
    }

    @SuppressWarnings("unused")
    public SpinnerLayout(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    @SuppressWarnings("unused")
    public SpinnerLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize(context);
    }

    // Helper

    private void initialize(final Context context)
    {
        mProgressBar = new ProgressBar(context);
        // Starts hidden so the content shows until setIsExecuting(true) is called.
        mProgressBar.setVisibility(GONE);

        addView(mProgressBar);
    }

    // FrameLayout

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        int width = 0;
        int height = 0;

        for (int index = 0; index < getChildCount(); index++)
        {
            final View child = getChildAt(index);

            if (child == mProgressBar)
            {
                continue;
            }

            // The cast assumes FrameLayout's layout params, which carry the margins read below.
            final LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();

            // Children get the parent's specs less their margins, sized by their own layout
            // params, so a match_parent child fills whatever the parent offers.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);

            int measuredWidth = child.getMeasuredWidth();
            measuredWidth += layoutParams.leftMargin + layoutParams.rightMargin;

            int measuredHeight = child.getMeasuredHeight();
            measuredHeight += layoutParams.topMargin + layoutParams.bottomMargin;

            // The layout takes the largest extent of any child, margins included. For example,
            // children of 100x40 and 60x80, each with 8px margins on every side, give 116x56 and
            // 76x96, so the layout is 116x96. With no content children it measures 0x0.
            width = Math.max(width, measuredWidth);
            height = Math.max(height, measuredHeight);
        }

        // Measure the parent
        setMeasuredDimension(width, height);

        // Measure the progress bar
        final int progressSpecWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        // AT_MOST caps the spinner at the content's size, so it never enlarges the layout; with no
        // content it is limited to 0x0.
        final int progressSpecHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        mProgressBar.measure(progressSpecWidth, progressSpecHeight);
    }

    @Override
    public void onViewRemoved(final View child)
    {
        if (child == mProgressBar)
        {
            // Removing the spinner, including through removeAllViews, is refused, so measuring and
            // setIsExecuting can always rely on it being a child.
            throw new IllegalStateException("Progress bar has been removed");
        }

        super.onViewRemoved(child);
    }

    public ProgressBar getProgressBar()
    {
        return mProgressBar;
    }

    // ExecutingStateView

    @Override
    public void setIsExecuting(final boolean isExecuting)
    {
        for (int index = 0; index < getChildCount(); index++)
        {
            final View child = getChildAt(index);

            if (child != mProgressBar)
            {
                // Content goes INVISIBLE rather than GONE, so it keeps its space and the layout
                // does not shrink around the spinner; the spinner itself is GONE when idle.
                child.setVisibility(isExecuting ? INVISIBLE : VISIBLE);
            }
            else
            {
                mProgressBar.setVisibility(isExecuting ? VISIBLE : GONE);
            }
        }
    }
}
