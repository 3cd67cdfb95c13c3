package com.raltania.tablo.leanback.ui.widgets.list;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalRecyclerViewHeaderDecoration extends RecyclerView.ItemDecoration {
    private HorizontalRecyclerViewHeaderAdapter mAdapter;
    private LongSparseArray<View> mHeaderCache;

    public HorizontalRecyclerViewHeaderDecoration(HorizontalRecyclerViewHeaderAdapter adapter) {
        mAdapter = adapter;
        mHeaderCache = new LongSparseArray<View>();
    }

    /**
     * Clears the header view cache. Headers will be recreated and rebound on list scroll after
     * this method is called.
     */
    public void invalidate() {
        mHeaderCache.clear();
    }

    /**
     * The header's height is reserved as the top offset of each item that has a header, so items
     * are pushed down to make room. Despite the name, left holds the top offset.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);

        int left = 0;
        if (position != RecyclerView.NO_POSITION && hasHeader(position)) {
            left = getHeaderView(parent, position).getHeight();
        }

        outRect.set(0, left, 0, 0);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final int childCount = parent.getChildCount();
        // Starts at -1, the same value as NO_HEADER, but positions without a header are skipped
        // before this comparison.
        long previousHeaderId = -1;

        // Iterate from first to last so old headers are overdrawn by more recent adjacent headers
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            final int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !hasHeader(position)) continue;

            long headerId = mAdapter.getHeaderId(position);
            // Draws each header once, at the first visible child that carries it; this relies on
            // equal header ids being adjacent.
            if (headerId == previousHeaderId) continue;
            previousHeaderId = headerId;

            View header = getHeaderView(parent, position);

            canvas.save();

            // Translate canvas to where the header will be rendered
            int left = Math.max(0, child.getTop() - header.getHeight());
            int top = getHeaderLeft(parent, child, header, position, i);
            canvas.translate(top, left);

            // Update header position, triggering redraw if it changed
            header.setTranslationX(top);
            header.setTranslationY(left);

            // Draw the header at the updated position
            header.draw(canvas);

            canvas.restore();
        }
    }

    public boolean hasHeader(int position) {
        return mAdapter.getHeaderId(position) != HorizontalRecyclerViewHeaderAdapter.NO_HEADER;
    }

    /**
     * Creates the view to use as a header for the item at a position. The view is either retrieved
     * from a cache or created with the {@link HorizontalRecyclerViewHeaderAdapter#onCreateHeaderViewHolder(ViewGroup)}
     * and {@link HorizontalRecyclerViewHeaderAdapter#onBindHeaderViewHolder(RecyclerView.ViewHolder, int)} methods.
     * Once created, the view is measured, laid out and cached.
     *
     * @param parent   The RecyclerView.
     * @param position The position to get the header for.
     * @return A view to use as the header.
     */
    private View getHeaderView(RecyclerView parent, int position) {
        // Headers are cached by header id and bound only when first created, so rebinding after
        // data changes requires invalidate().
        long headerId = mAdapter.getHeaderId(position);
        View header = mHeaderCache.get(headerId);

        if (header == null) {
            RecyclerView.ViewHolder viewHolder = mAdapter.onCreateHeaderViewHolder(parent);
            header = viewHolder.itemView;
            mAdapter.onBindHeaderViewHolder(viewHolder, position);

            // Re-measure children using padding set on parent RecyclerView
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            // The height is unspecified so the header can take its natural height, while its width
            // is bounded by the parent's width minus the horizontal padding.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), View.MeasureSpec.UNSPECIFIED);

            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingStart() + parent.getPaddingEnd(), header.getLayoutParams().width);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);

            header.measure(childWidth, childHeight);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

            mHeaderCache.put(headerId, header);
        }

        return header;
    }

    /**
     * Returns the header's x position. Only the first visible child's header sticks to the start
     * padding, and it is pushed off screen when the next different header gets close. Example:
     * width 100, next header width 80, next child at x 120 gives offset 120 - (50 + 80) = -10.
     */
    private int getHeaderLeft(RecyclerView parent, View child, View header, int adapterPos, int layoutPos) {
        int width = header.getWidth();
        int top = (int) child.getX();
        int leftEdge = parent.getPaddingStart();


        if (layoutPos == 0) {
            final int count = parent.getChildCount();
            final long currentId = mAdapter.getHeaderId(adapterPos);

            // find next view with header and compute the offscreen push if necessary
            for (int i = 1; i < count; i++) {
                final int adapterPosition = parent.getChildAdapterPosition(parent.getChildAt(i));

                if (adapterPosition == RecyclerView.NO_POSITION || !hasHeader(adapterPosition)) continue;

                final long nextId = mAdapter.getHeaderId(adapterPosition);

                if (nextId != currentId) {
                    final View next = parent.getChildAt(i);

                    final int nextHeaderWidth = getHeaderView(parent, adapterPosition).getWidth();
                    final int nextLeft = (int) next.getX();
                    final int offset = nextLeft - (width / 2 + nextHeaderWidth);

                    if (offset < 0) {
                        return offset;
                    }
                    else {
                        break;
                    }
                }
            }

            // The sticky header is clamped to the start padding only when the child has scrolled
            // past it.
            if (leftEdge > top) {
                return Math.max(leftEdge, top);
            }
        }

        return top;
    }
}
