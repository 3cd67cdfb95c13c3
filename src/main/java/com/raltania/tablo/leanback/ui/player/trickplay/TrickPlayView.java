/*
 * Shows trick-play frames in a horizontal strip centred on the focus window, enlarging the frame
 * at the last position passed to scrollToPosition. On each offset pass the item decoration reads
 * that position to scale the item and widen its margins. scrollToPosition stores the position and
 * invalidates the decorations so the enlargement moves with it. onMeasure fixes the height to the
 * enlarged frame height so that scaled items fit.
 */
package com.raltania.tablo.leanback.ui.player.trickplay;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.widgets.list.HorizontalRecyclerView;

public final class TrickPlayView extends HorizontalRecyclerView {

    private static final float FOCUSED_SCALE = 1.5f;

    private final int mNormalItemSpacing = (int) getResources().getDimension(R.dimen.player_trick_frame_normal_item_margin);
    private final int mFocusedItemSpacing = (int) getResources().getDimension(R.dimen.player_trick_frame_focused_item_margin);
    private final int mNormalItemHeight = (int) getResources().getDimension(R.dimen.player_trick_frame_height);

    private final ItemDecoration mItemDecoration = new ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int position = parent.getChildAdapterPosition(view);

            // Views are recycled, so every item is reset to normal scale first; otherwise a view
            // that was once focused would keep its enlargement.
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);

            outRect.right = mNormalItemSpacing / 2;
            outRect.left = mNormalItemSpacing / 2;
            // The top inset is half the extra height of a scaled frame: with a 100 px frame, (150
            // - 100) / 2 = 25 px.
            outRect.top = Math.max(0, (int) (mNormalItemHeight * FOCUSED_SCALE) - mNormalItemHeight) / 2;

            if (mLastScrolledPosition > -1 && position == mLastScrolledPosition) {
                view.setScaleX(FOCUSED_SCALE);
                view.setScaleY(FOCUSED_SCALE);
                // The focused item gets the full focused margin on each side instead of half the
                // normal one, which makes room for its scaled width.
                outRect.left = mFocusedItemSpacing;
                outRect.right = mFocusedItemSpacing;
            }
        }
    };

    private int mLastScrolledPosition = -1;

    public TrickPlayView(Context context) {
        super(context);
        init();
    }

    public TrickPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrickPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setFocusWindowToCenter(true);
        addItemDecoration(mItemDecoration);
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        mLastScrolledPosition = position;
        invalidateItemDecorations();
    }

    public int getLastScrolledPosition() {
        return mLastScrolledPosition;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec,
                MeasureSpec.makeMeasureSpec((int) (mNormalItemHeight * FOCUSED_SCALE), MeasureSpec.EXACTLY));
    }
}
