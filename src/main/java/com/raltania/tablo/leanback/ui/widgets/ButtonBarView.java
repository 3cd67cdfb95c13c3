/*
 * Wraps LinearLayout so that focus moves among its child views through a ChildFocusHelper, which
 * receives this view both as its host and as the delegate that lists the candidate children. The
 * helper's orientation follows the layout's own orientation, and it is told when the view attaches
 * to or detaches from the window. The helper is asked first for both focus search and initial
 * focus placement, and LinearLayout's default behaviour applies only when the helper gives no
 * result.
 */
package com.raltania.tablo.leanback.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * This widget can arrange its children vertically or horizontally. Focus search among its
 * children is delegated to a ChildFocusHelper configured for the current orientation.
 */
public class ButtonBarView extends LinearLayout implements ChildFocusHelper.Delegate {
    private static final String TAG = ButtonBarView.class.getSimpleName();

    private ChildFocusHelper mChildFocusHelper;

    public ButtonBarView(Context context) {
        super(context);
        initialize();
    }

    public ButtonBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ButtonBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public ButtonBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize() {
        mChildFocusHelper = new ChildFocusHelper(this, this);
        applyOrientation(getOrientation());
    }

    @Override public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // LinearLayout's constructor can call setOrientation, for example from an XML orientation
        // attribute, before initialize() has created the helper; initialize() then applies the
        // orientation itself.
        if (mChildFocusHelper != null) {
            applyOrientation(orientation);
        }
    }

    private void applyOrientation(int orientation) {
        // Only VERTICAL and HORIZONTAL are mapped, so any other value leaves the helper's
        // orientation unchanged.
        if (orientation == VERTICAL) {
            mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.VERTICAL);
        } else if (orientation == HORIZONTAL) {
            mChildFocusHelper.setOrientation(ChildFocusHelper.Orientation.HORIZONTAL);
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mChildFocusHelper.onAttachedToWindow();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mChildFocusHelper.onDetachedFromWindow();
    }

    @Override protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // When the helper returns false, the default LinearLayout placement is used instead.
        if (mChildFocusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect)) {
            return true;
        }

        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override public View focusSearch(View focused, int direction) {
        // A null result means the helper chose no target, so the search falls through to the
        // superclass.
        View next = mChildFocusHelper.focusSearch(focused, direction) ;
        if (next != null) {
            return next;
        }

        return super.focusSearch(focused, direction);
    }

    @Override public List<View> getChildren() {
        return ChildFocusHelper.getAllFocusableChildren(this);
    }

    @SuppressWarnings("unused")
    public int getVisibleButtonCount() {
        // Counts children that are VISIBLE, enabled and focusable; with three buttons where one is
        // GONE and one is disabled, the result is 1.
        int visibleChildren = 0;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && child.isEnabled() && child.isFocusable()) {
                ++visibleChildren;
            }
        }

        return visibleChildren;
    }
}
