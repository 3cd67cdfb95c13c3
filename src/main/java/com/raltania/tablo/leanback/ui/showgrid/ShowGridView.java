/*
 * A vertical recycler that lays show cells out in one to six columns, reports which item gains
 * focus, and adds quick-jump keys. A global focus listener is registered only while the grid is
 * attached to a window. It climbs from the newly focused view to its grid cell and hands that cell
 * and its holder's view data to the registered listener. Key-down events first go through the
 * quick-skip check, which turns skip key codes into smooth scrolls a fixed number of positions
 * away. An upward focus search that stays on the same view is handed to the parent.
 */
package com.raltania.tablo.leanback.ui.showgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemView;
import com.raltania.tablo.leanback.ui.showgrid.item.ShowGridItemViewHolder;
import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView;
import com.raltania.tablo.ui.keys.KeyCodes;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.showgrid.ShowElementViewData;

public final class ShowGridView extends VerticalRecyclerView {

    public interface OnItemFocusedListener {
        void onItemFocused(View itemView, ShowElementViewData viewData);
    }

    /**
     * Bounds used by adjustNumColumnsFor. A request outside them falls back to the maximum.
     */
    static final int MIN_NUMBER_OF_COLUMNS = 1;
    static final int MAX_NUMBER_OF_COLUMNS = 6;

    /**
     * Row counts for the quick jumps. They are multiplied by MAX_NUMBER_OF_COLUMNS, not by the
     * current column count, so a small skip always moves 12 positions and a large one 24. At three
     * columns, 12 positions is four rows.
     */
    private static final int QUICK_SKIP_SMALL_ROW_COUNT = 2;
    private static final int QUICK_SKIP_LARGE_ROW_COUNT = 4;

    /**
     * Caches the count last applied. It starts at 0, which is below the minimum, so the first call
     * from init always reaches setNumColumns.
     */
    private int mNumberOfColumns;

    private final ViewTreeObserver.OnGlobalFocusChangeListener mOnGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            // The listener hears focus changes from the whole window, so changes outside this grid
            // are ignored.
            if (!ViewUtil.isViewChildOf(newFocus, ShowGridView.this)) {
                return;
            }
            if (mOnItemFocusedListener == null) {
                return;
            }

            // Focus may land on a child inside a cell, so the code climbs to the enclosing cell to
            // reach its holder and view data.
            ShowGridItemView itemView = ViewUtil.findFirstParentWithType(newFocus, ShowGridItemView.class);

            //noinspection unchecked
            ShowGridItemViewHolder<ShowElementViewData> holder =
                    (ShowGridItemViewHolder) findContainingViewHolder(itemView);

            ShowElementViewData viewData = holder.getViewData();

            mOnItemFocusedListener.onItemFocused(itemView, viewData);
        }
    };

    private OnItemFocusedListener mOnItemFocusedListener;

    public ShowGridView(Context context) {
        super(context);
        init();
    }

    public ShowGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        adjustNumColumnsFor(MAX_NUMBER_OF_COLUMNS);
        setColumnWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        int horizontalGap = Math.round(getResources().getDimension(R.dimen.show_grid_view_item_horizontal_spacing));
        int verticalGap = Math.round(getResources().getDimension(R.dimen.show_grid_view_item_vertical_spacing));

        setHorizontalSpacing(horizontalGap);
        setVerticalSpacing(verticalGap);
    }

    public void adjustNumColumnsFor(int numColumns) {
        // Worked values: 0 or 9 becomes 6, 3 stays 3, and 6 is also 6 through the >= branch.
        int newNumberOfColumns = numColumns < MIN_NUMBER_OF_COLUMNS || numColumns >= MAX_NUMBER_OF_COLUMNS ?
                MAX_NUMBER_OF_COLUMNS :
                numColumns;

        // The comparison uses the cached field, not the widget's own state, so the field and
        // setNumColumns must always change together here.
        if (getNumColumns() == newNumberOfColumns) {
            return;
        }

        mNumberOfColumns = newNumberOfColumns;
        setNumColumns(newNumberOfColumns);
    }

    public int getNumColumns() {
        return mNumberOfColumns;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The listener is added on attach and removed on detach, so the window's observer stops
        // calling into a grid that has left the window.
        getViewTreeObserver().addOnGlobalFocusChangeListener(mOnGlobalFocusChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        getViewTreeObserver().removeOnGlobalFocusChangeListener(mOnGlobalFocusChangeListener);
    }

    public void setOnItemFocusedListener(OnItemFocusedListener onItemFocusedListener) {
        mOnItemFocusedListener = onItemFocusedListener;
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View nextFocus = super.focusSearch(focused, direction);

        // Returning the same view means nothing above was found inside the grid. The parent then
        // searches so focus can move out of the grid upward.
        if (nextFocus == focused && direction == View.FOCUS_UP) {
            return getParent().focusSearch(focused, direction);
        }

        return nextFocus;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is checked for quick jumps. Key-up and all other keys go to the normal
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (handleQuickJumpKey(event)) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private boolean handleQuickJumpKey(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Each of the four key sets maps to a signed jump: backward is negative, and the vertical
        // sets use the larger row count. The key counts as handled even if no jump happens.
        if (KeyCodes.getQuickSkipBackwardKeycodes().contains(keyCode)) {
            performQuickJump(-QUICK_SKIP_SMALL_ROW_COUNT * MAX_NUMBER_OF_COLUMNS);
            return true;
        }

        if (KeyCodes.getQuickSkipForwardKeycodes().contains(keyCode)) {
            performQuickJump(QUICK_SKIP_SMALL_ROW_COUNT * MAX_NUMBER_OF_COLUMNS);
            return true;
        }

        if (KeyCodes.getQuickSkipVerticalBackwardKeycodes().contains(keyCode)) {
            performQuickJump(-QUICK_SKIP_LARGE_ROW_COUNT * MAX_NUMBER_OF_COLUMNS);
            return true;
        }

        if (KeyCodes.getQuickSkipVerticalForwardKeycodes().contains(keyCode)) {
            performQuickJump(QUICK_SKIP_LARGE_ROW_COUNT * MAX_NUMBER_OF_COLUMNS);
            return true;
        }

        return false;
    }

    private boolean performQuickJump(int n) {
        View focusedView = findFocus();
        // With no focused descendant there is no position to jump from. The return value is
        // ignored by the caller, so the key is still consumed.
        if (focusedView == null) {
            return false;
        }

        // Example: focused at position 5 with a small backward skip of -12 gives max(0, -7) = 0.
        // Forward targets are not clamped, so a target past the end goes straight to
        // smoothScrollToPosition.
        int adjacentPosition = Math.max(0, ((RecyclerView.LayoutParams) focusedView.getLayoutParams()).getViewAdapterPosition() + n);

        smoothScrollToPosition(adjacentPosition);

        return true;
    }
}
