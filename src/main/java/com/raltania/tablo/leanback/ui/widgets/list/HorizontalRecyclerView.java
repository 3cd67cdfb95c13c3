/*
 * Leanback horizontal grid that lets children draw outside their bounds and prefers the key line
 * over the low edge for window alignment. It offers switches for centring the focus window and for
 * the focus scroll strategy.
 */
package com.raltania.tablo.leanback.ui.widgets.list;

import android.content.Context;
import android.util.AttributeSet;

import androidx.leanback.widget.HorizontalGridView;

public class HorizontalRecyclerView extends HorizontalGridView {
    private static final boolean DEFAULT_FOCUS_SCROLL_CENTER = true;

    /**
     * Holds the last setFocusScrollCenter value; init does not apply a strategy from it.
     */
    private boolean mFocusScrollCenter = DEFAULT_FOCUS_SCROLL_CENTER;

    public HorizontalRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HorizontalRecyclerView(Context context) {
        // Both shorter constructors chain to the three-argument one, so init runs two or three
        // times; it only sets fixed flags, so the state ends up the same.
        this(context, null);
        init();
    }

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    private void init() {
        setClipChildren(false);
        setWindowAlignmentPreferKeyLineOverLowEdge(true);
    }

    public void setFocusWindowToCenter(boolean isCentered) {
        if (isCentered) {
            // NO_EDGE keeps the focused item at the key line even near the ends, while BOTH_EDGE
            // lets the list align to its own edges there.
            setWindowAlignment(WINDOW_ALIGN_NO_EDGE);
        }
        else {
            setWindowAlignment(WINDOW_ALIGN_BOTH_EDGE);
        }
    }

    public void setFocusScrollCenter(boolean scrollCenter) {
        mFocusScrollCenter = scrollCenter;
        // FOCUS_SCROLL_ALIGNED scrolls so the focused item is aligned, while FOCUS_SCROLL_ITEM
        // scrolls only enough to bring it into view.
        if (scrollCenter) {
            setFocusScrollStrategy(FOCUS_SCROLL_ALIGNED);
        }
        else {
            setFocusScrollStrategy(FOCUS_SCROLL_ITEM);
        }
    }

    public boolean getFocusScrollCenter() {
        return mFocusScrollCenter;
    }
}
