/*
 * Draws a header view above the grid's first row as a RecyclerView decoration. getItemOffsets
 * measures the header when needed and reserves its height above each first-row item. onDraw lays
 * it across the parent's width and draws it clipped above adapter position 0, shifted by a
 * parallax factor. When position 0 is not attached, no header is drawn.
 */
package com.raltania.tablo.leanback.ui.showgrid;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ShowGridHeaderDecoration extends RecyclerView.ItemDecoration {
    private final View mView;
    private final float mParallax;
    private final int mColumns;

    public ShowGridHeaderDecoration(final View view,
                                    final float parallaxOffset,
                                    final int columns)
    {
        this.mView = view;
        this.mParallax = parallaxOffset;
        this.mColumns = columns;
    }

    @Override
    public void onDraw(final Canvas canvas,
                       final RecyclerView parent,
                       final RecyclerView.State state)
    {
        super.onDraw(canvas, parent, state);

        mView.layout(parent.getLeft(), 0, parent.getRight(), mView.getMeasuredHeight());

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Only adapter position 0 anchors the header, so the loop draws once and breaks.
            if(parent.getChildAdapterPosition(child) != 0) {
                continue;
            }

            final int saveCount = canvas.save();

            canvas.clipRect(parent.getLeft(), parent.getTop(), parent.getRight(), child.getTop());

            final int height = mView.getMeasuredHeight();
            // For example, child top 300, header height 200 and parallax 0.5 give a shift of 50,
            // so the header moves at half the scroll speed.
            canvas.translate(0, (child.getTop() - height) * mParallax);
            mView.draw(canvas);

            canvas.restoreToCount(saveCount);

            break;
        }
    }

    @Override
    public void getItemOffsets(final Rect outRect,
                               final View view,
                               final RecyclerView parent,
                               final RecyclerView.State state)
    {
        final int adapterPosition = parent.getChildAdapterPosition(view);

        // Positions below mColumns form the first row, and each of them gets the header gap.
        if(adapterPosition < mColumns) {
            // The header is measured only while its measured height is not positive; the AT_MOST
            // specs keep it within the parent's size.
            if(mView.getMeasuredHeight() <= 0) {
                mView.measure(
                        View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), View.MeasureSpec.AT_MOST));
            }

            outRect.set(0, mView.getMeasuredHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }
}
