/*
 * Leanback VerticalGridView that draws children outside its bounds and padding. It exposes
 * switches for the focus scroll strategy and window alignment and can hand vertical focus to its
 * parent. When exit navigation is enabled and the grid's own up or down search returns the view it
 * started from, the search is repeated on the parent so focus can leave the list.
 */
package com.raltania.tablo.leanback.ui.widgets.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.leanback.widget.VerticalGridView;

public class VerticalRecyclerView extends VerticalGridView {

    private static final boolean DEFAULT_FOCUS_SCROLL_CENTER = true;

    /**
     * Only records the last value given to setFocusScrollCenter. init never applies it, so the
     * grid keeps its own default strategy until that setter runs.
     */
    private boolean mFocusScrollCenter = DEFAULT_FOCUS_SCROLL_CENTER;
    private boolean mAllowVerticalExitNavigation = false;

    public VerticalRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VerticalRecyclerView(Context context) {
        this(context, null);
    }

    public VerticalRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        setClipChildren(false);
        setClipToPadding(false);
        // When key line and high edge alignment conflict, the key line wins.
        setWindowAlignmentPreferKeyLineOverHighEdge(true);

    }

    /**
     * Independent of mFocusScrollCenter: true aligns the focused item to the key line without edge
     * snapping, false keeps both edges aligned.
     */
    public void setFocusWindowToCenter(boolean focusScrollCenter) {
        if (focusScrollCenter) {
            setWindowAlignment(WINDOW_ALIGN_NO_EDGE);
        } else {
            setWindowAlignment(WINDOW_ALIGN_BOTH_EDGE);
        }
    }

    public boolean allowVerticalExitNavigation() {
        return mAllowVerticalExitNavigation;
    }

    public void setAllowVerticalExitNavigation(boolean allow) {
        mAllowVerticalExitNavigation = allow;
    }

    public void setFocusScrollCenter(boolean focusScrollCenter) {
        mFocusScrollCenter = focusScrollCenter;
        if (mFocusScrollCenter) {
            setFocusScrollStrategy(FOCUS_SCROLL_ALIGNED);
        } else {
            setFocusScrollStrategy(FOCUS_SCROLL_ITEM);
        }
    }

    public boolean getFocusScrollCenter() {
        return mFocusScrollCenter;
    }

    @Override
    public View focusSearch(View view, int direction) {
        View foundView = super.focusSearch(view, direction);
        // A result equal to the input view means the grid found nowhere to move. Only then, and
        // only vertically, is the parent asked; without a parent that same view is returned.
        if (mAllowVerticalExitNavigation &&
                (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) &&
                foundView == view) {
            ViewParent parent = getParent();
            if (parent != null) {
                return parent.focusSearch(view, direction);
            }
        }
        return foundView;
    }

}
