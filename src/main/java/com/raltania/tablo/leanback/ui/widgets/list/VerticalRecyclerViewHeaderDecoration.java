/*
 * Draws sticky section headers over a vertical RecyclerView, using header ids that the adapter
 * supplies for each position. getItemOffsets leaves a gap above the first item of each header id,
 * and onDrawOver paints one header per distinct id among the visible children, with the topmost
 * one held at the top padding until the next header pushes it off. getHeaderView creates, binds,
 * measures and lays out each header once per id and keeps it in mHeaderCache until invalidate
 * clears it.
 */
package com.raltania.tablo.leanback.ui.widgets.list;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical twin of HorizontalRecyclerViewHeaderDecoration: each header is drawn above the first
 * item that carries it, sticks to the top while its items scroll, and is pushed up by the next
 * header.
 */
public class VerticalRecyclerViewHeaderDecoration extends RecyclerView.ItemDecoration {
    private VerticalRecyclerViewHeaderAdapter mAdapter;
    /**
     * Keyed by header id, so all items with the same id share one header view, bound with the
     * first position that asked for it.
     */
    private LongSparseArray<View> mHeaderCache;

    public VerticalRecyclerViewHeaderDecoration(VerticalRecyclerViewHeaderAdapter adapter) {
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
     * Room for the header is left above the first item of each header id.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Children that are being removed or not yet bound report NO_POSITION and get no gap.
        int position = parent.getChildAdapterPosition(view);

        int top = 0;
        if (position != RecyclerView.NO_POSITION && hasHeader(position) && isFirstOfHeader(position)) {
            // getHeaderView measures and lays out a new header before returning, so its height is
            // already known the first time an offset is asked for.
            top = getHeaderView(parent, position).getHeight();
        }

        outRect.set(0, top, 0, 0);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final int childCount = parent.getChildCount();
        // Items without a header are skipped before the comparison, so the first header-bearing
        // child always draws.
        long previousHeaderId = VerticalRecyclerViewHeaderAdapter.NO_HEADER;

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            final int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !hasHeader(position)) continue;

            long headerId = mAdapter.getHeaderId(position);
            // Children are read in layout order, so only the first visible child of each id draws
            // its header, and later children with that id are skipped.
            if (headerId == previousHeaderId) continue;
            previousHeaderId = headerId;

            View header = getHeaderView(parent, position);

            // Save and restore stop this header's translation from carrying into the next header
            // or into later drawing.
            canvas.save();

            int left = parent.getPaddingStart();
            int top = getHeaderTop(parent, child, header, position, i);
            canvas.translate(left, top);

            header.setTranslationX(left);
            header.setTranslationY(top);

            header.draw(canvas);

            canvas.restore();
        }
    }

    public boolean hasHeader(int position) {
        return mAdapter.getHeaderId(position) != VerticalRecyclerViewHeaderAdapter.NO_HEADER;
    }

    private boolean isFirstOfHeader(int position) {
        return position == 0 || mAdapter.getHeaderId(position - 1) != mAdapter.getHeaderId(position);
    }

    @SuppressWarnings("unchecked")
    private View getHeaderView(RecyclerView parent, int position) {
        long headerId = mAdapter.getHeaderId(position);
        View header = mHeaderCache.get(headerId);

        if (header == null) {
            RecyclerView.ViewHolder viewHolder = mAdapter.onCreateHeaderViewHolder(parent);
            header = viewHolder.itemView;
            mAdapter.onBindHeaderViewHolder(viewHolder, position);

            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), View.MeasureSpec.UNSPECIFIED);

            ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
            // Missing layout params fall back to full width and wrap-content height.
            int lpWidth = layoutParams != null ? layoutParams.width : ViewGroup.LayoutParams.MATCH_PARENT;
            int lpHeight = layoutParams != null ? layoutParams.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingStart() + parent.getPaddingEnd(), lpWidth);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), lpHeight);

            header.measure(childWidth, childHeight);
            // Laid out at the origin; onDrawOver places it by translating the canvas.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

            mHeaderCache.put(headerId, header);
        }

        return header;
    }

    /**
     * Returns the header's y position: just above its item, except for the first visible child,
     * whose header sticks to the top padding until the next header pushes it up.
     */
    private int getHeaderTop(RecyclerView parent, View child, View header, int adapterPos, int layoutPos) {
        int height = header.getHeight();
        int top = (int) child.getY() - height;
        int topEdge = parent.getPaddingTop();

        // For example, with a 40 header, top padding 0 and the first child at y 10, top is -30 and
        // is held at 0. If the next id's child sits at y 60 with a 40 header, nextTop is 20 and
        // offset is -20, below the edge, so the header is pushed up to -20.
        if (layoutPos == 0) {
            final int count = parent.getChildCount();
            final long currentId = mAdapter.getHeaderId(adapterPos);

            // Looks for the first later child with a different header id; only that next header
            // can push the current one up.
            for (int i = 1; i < count; i++) {
                final int adapterPosition = parent.getChildAdapterPosition(parent.getChildAt(i));

                if (adapterPosition == RecyclerView.NO_POSITION || !hasHeader(adapterPosition)) continue;

                final long nextId = mAdapter.getHeaderId(adapterPosition);

                if (nextId != currentId) {
                    final View next = parent.getChildAt(i);

                    final int nextHeaderHeight = getHeaderView(parent, adapterPosition).getHeight();
                    final int nextTop = (int) next.getY() - nextHeaderHeight;
                    final int offset = nextTop - height;

                    if (offset < topEdge) {
                        return offset;
                    }
                    else {
                        // Children further down sit lower, so once the nearest different header is
                        // clear of the edge, none further on can push.
                        break;
                    }
                }
            }

            return Math.max(topEdge, top);
        }

        // Headers other than the topmost sit right above their first item and scroll with it.
        return top;
    }
}
