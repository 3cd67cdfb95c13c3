package com.raltania.tablo.leanback.ui.widgets;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.ui.util.ViewUtil;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A reusable class using composition that encapsulates the common focus handling
 * needed by layouts to manage their children and define their navigation model.
 * <p>
 * Supports horizontal and vertical navigation among managed children supplied via
 * a {@link Delegate}. This control allows the {@link #getOrientation()} to be set
 * which will influence what directions get handled.
 */
public class ChildFocusHelper implements ViewTreeObserver.OnGlobalFocusChangeListener {

    private static final String TAG = "ChildFocusHelper";

    /**
     * When true, moving off either end along the orientation returns null from focusSearch so
     * focus can leave; when false, the position is clamped and focus stays on the end child.
     */
    private boolean mAllowSameOrientationExitNavigation;
    private final ViewGroup mView;
    private boolean mIsObserving = false;
    private Orientation mOrientation = Orientation.HORIZONTAL;
    /**
     * Holds a descendant of mView, not necessarily a managed child; it is only updated while this
     * helper is registered with the view tree observer.
     */
    private Optional<View> mLastFocusedView = Optional.absent();
    private final Delegate mDelegate;
    private View mPreferredInitialFocusView = null;
    private OnFocusedChildChangedListener mFocusedChildChangedListener;

    public ChildFocusHelper(ViewGroup view) {
        this(view, new DefaultDelegate(view));
    }

    public ChildFocusHelper(ViewGroup view, Delegate delegate) {
        if (view == null) {
            throw new IllegalArgumentException("View cannot be null.");
        }
        if (delegate == null) {
            throw new IllegalArgumentException("Delegate cannot be null.");
        }
        mView = view;
        mDelegate = delegate;
        // Registers at once when the view already has a parent; otherwise registration waits for
        // onAttachedToWindow. mIsObserving keeps the listener from being added twice.
        if (mView.getParent() != null) {
            attach();
        }
    }

    /**
     * Sets the managed view that should have focus first when the managed view
     * gains focus and the last focused view can't take it.
     * <p>
     * If this view can't take focus it will be skipped.
     *
     * @param preferredInitialFocusView The managed view who should have focus first.
     */
    public void setPreferredInitialFocusView(View preferredInitialFocusView) {
        mPreferredInitialFocusView = preferredInitialFocusView;
    }

    /**
     * Sets whether or not to allow focus exit navigation when the orientation is
     * the same as the last direction pressed. True will prevent the focus lock behavior
     * that occurs when navigating from the end of the list (or beginning of the list).
     *
     * @param allow true to allow exit navigation, false to prevent it.
     */
    public void setAllowSameOrientationExitNavigation(boolean allow) {
        mAllowSameOrientationExitNavigation = allow;
    }

    /**
     * Sets the change listener, which will be informed of focus changes among the
     * managed views.
     *
     * @param listener The change listener.
     */
    public void setFocusedChildChangedListener(OnFocusedChildChangedListener listener) {
        mFocusedChildChangedListener = listener;
    }

    public OnFocusedChildChangedListener getFocusedChildChangedListener() {
        return mFocusedChildChangedListener;
    }

    /**
     * Sets the orientation of the view, which decides which focus directions are
     * handled among its children.
     *
     * @param orientation The new orientation.
     */
    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    /**
     * Gets the last focused view. If absent, then this view and its managed
     * children haven't ever focused.
     *
     * @return The last focused view.
     */
    public Optional<View> getLastFocusedView() {
        return mLastFocusedView;
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // Both checks go by the whole subtree of mView, so focus moving between deep descendants
        // counts as inside the view.
        boolean oldFocusIsChildOfView = ViewUtil.isViewChildOf(oldFocus, mView);
        boolean newFocusIsChildOfView = ViewUtil.isViewChildOf(newFocus, mView);
        if (oldFocusIsChildOfView && !newFocusIsChildOfView) {
            // Focus left the view; remember the child that had it.
            mLastFocusedView = Optional.of(oldFocus);
        } else if (newFocusIsChildOfView) {
            // Kept so a return to the same view, such as focus leaving and coming back, does not
            // notify the listener a second time.
            Optional<View> previousLastFocusedView = mLastFocusedView;
            mLastFocusedView = Optional.of(newFocus);
            if (mFocusedChildChangedListener != null) {
                List<? extends View> children = mDelegate.getChildren();
                // The listener receives the managed child containing each focused view, not the
                // focused view itself; oldFocus outside the managed set maps to null.
                int oldFocusChildIndex = detectChildIndexForView(children, oldFocus);
                int newFocusChildIndex = detectChildIndexForView(children, newFocus);
                View oldSelectedChild = (oldFocusChildIndex == -1 ? null : children.get(oldFocusChildIndex));
                View newSelectedChild = (newFocusChildIndex == -1 ? null : children.get(newFocusChildIndex));
                // A focused descendant of mView that lies in no managed child, for example one
                // filtered out by the delegate, throws here.
                if (newSelectedChild == null) {
                    throw new IllegalStateException("New view should never be null");
                }
                // Don't notify when the new focus already was the last focused view.
                if (previousLastFocusedView.isPresent() && previousLastFocusedView.get() == newFocus) {
                    return;
                }
                mFocusedChildChangedListener.onFocusedChildChanged(oldSelectedChild, newSelectedChild);
            }
        }
    }

    public void onAttachedToWindow() {
        attach();
    }

    private void attach() {
        if (!mIsObserving) {
            mView.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
            mIsObserving = true;
        }
    }

    public void onDetachedFromWindow() {
        if (mIsObserving) {
            mView.getViewTreeObserver().removeOnGlobalFocusChangeListener(this);
            mIsObserving = false;
        }
    }

    /**
     * Only moves along the orientation, one step at a time. For example, with three children,
     * FOCUS_RIGHT from index 2 returns child 2 when exit is blocked, or null when exit is allowed.
     * It returns null for an empty list, an unmanaged focus or a cross-axis direction, so the
     * caller's default search applies.
     */
    @Nullable
    public View focusSearch(View focused, int direction) {
        List<? extends View> managedChildren = mDelegate.getChildren();
        if (managedChildren.size() < 1) {
            return null;
        }
        int focusedIndex = detectChildIndexForView(managedChildren, focused);
        Direction dirX = normalizedDirection(direction, mOrientation);
        // The direction check matters: without it a cross-axis key maps to SAME and would return
        // the current child, locking focus.
        if (focusedIndex >= 0 && directionIsValidForOrientation(direction, mOrientation)) {
            int nextAvailablePos = focusedIndex;
            int size = managedChildren.size();
            switch (dirX) {
                case AHEAD:
                    nextAvailablePos += 1;
                    break;
                case BEHIND:
                    nextAvailablePos -= 1;
                    break;
                default:
                    break;
            }
            if (nextAvailablePos < 0 || nextAvailablePos >= size) {
                if (mAllowSameOrientationExitNavigation) {
                    return null;
                }
                // Clamp the position to the range.
                nextAvailablePos = MathUtil.valueWithBounds(0, size - 1, nextAvailablePos);
            }
            return managedChildren.get(nextAvailablePos);
        }
        return null;
    }

    /**
     * @see #onRequestFocusInDescendants(int, Rect, boolean)
     */
    public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return onRequestFocusInDescendants(direction, previouslyFocusedRect, false);
    }

    /**
     * This should be called from the owning view's implementation. This will attempt
     * to focus on a focusable in this order:
     * - The last focused view, if present.
     * - The {@link #mPreferredInitialFocusView} view, if present.
     * - The first focusable view.
     * <p>
     * Nothing is requested while this view already has focus, unless
     * {@code allowChildren} is set.
     *
     * @param direction         The direction.
     * @param previouslyFocused The previous rect.
     * @param allowChildren     Whether or not to request focus even while this view has focus.
     * @return true if this view has focus afterwards, false otherwise.
     */
    public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocused, boolean allowChildren) {
        // Skipped while the view already holds focus, so a re-request does not steal focus back
        // from the current child.
        if (!mView.hasFocus() || allowChildren) {
            // Prefer the last focused view first.
            if (mLastFocusedView.isPresent()) {
                View lastFocusedView = mLastFocusedView.get();
                // The last focused view may since have been removed or made unfocusable; both are
                // checked before reuse.
                if (isFocusable(lastFocusedView) && ViewUtil.isViewChildOf(lastFocusedView, mView)) {
                    if (lastFocusedView.requestFocus(direction, previouslyFocused)) {
                        return true;
                    }
                }
            }
            // Look at the list of managed children.
            List<? extends View> managedChildren = mDelegate.getChildren();
            // Unlike the other candidates, the preferred view is not checked by isFocusable; it
            // relies on requestFocus to refuse.
            if (mPreferredInitialFocusView != null && mPreferredInitialFocusView.requestFocus(direction, previouslyFocused)) {
                return true;
            }
            // Fallback to any focusable view in the order of the managed children.
            for (View child : managedChildren) {
                if (isFocusable(child)) {
                    if (child.requestFocus(direction, previouslyFocused)) {
                        return true;
                    }
                }
            }
        }
        // Reports the actual focus state, so a call made while focus was already inside still
        // returns true.
        return mView.hasFocus();
    }

    public boolean isFocusable(View view) {
        return ViewUtil.isStrictlyFocusable(view, allowsChildFocusable());
    }

    /**
     * Returns the index of the managed child equal to or containing view, or -1. A direct match is
     * tried first as the cheap path.
     */
    private int detectChildIndexForView(List<? extends View> managedChildren, View view) {
        int foundAt = managedChildren.indexOf(view);
        if (foundAt != -1) {
            return foundAt;
        } else {
            // Try to detect if it's a descendant of the managed child.
            for (int i = 0; i < managedChildren.size(); i++) {
                View child = managedChildren.get(i);
                if (child instanceof ViewGroup) {
                    ViewGroup parentChild = (ViewGroup) child;
                    if (ViewUtil.isViewChildOf(view, parentChild)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * @return The list of managed children.
     */
    public List<? extends View> getManagedChildren() {
        return mDelegate.getChildren();
    }

    /**
     * Requests focus for the first child.
     *
     * @return true if there was a child to request focus on, false otherwise.
     */
    public boolean requestFocusFirst() {
        List<? extends View> children = mDelegate.getChildren();
        if (!children.isEmpty()) {
            // The result of requestFocus is ignored; true only means a child existed.
            children.get(0).requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Requests focus for the last child.
     *
     * @return true if there was a child to request focus on, false otherwise.
     */
    public boolean requestFocusLast() {
        List<? extends View> children = mDelegate.getChildren();
        if (!children.isEmpty()) {
            children.get(children.size() - 1).requestFocus();
            return true;
        }
        return false;
    }

    private boolean directionIsValidForOrientation(int direction, Orientation orientation) {
        if (orientation == Orientation.HORIZONTAL) {
            return direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT;
        } else if (orientation == Orientation.VERTICAL) {
            return direction == View.FOCUS_UP || direction == View.FOCUS_DOWN;
        }
        return false;
    }

    private Direction normalizedDirection(int direction, Orientation orientation) {
        if (orientation == Orientation.HORIZONTAL) {
            if (direction == View.FOCUS_LEFT) {
                return Direction.BEHIND;
            } else if (direction == View.FOCUS_RIGHT) {
                return Direction.AHEAD;
            }
        } else if (orientation == Orientation.VERTICAL) {
            if (direction == View.FOCUS_UP) {
                return Direction.BEHIND;
            } else if (direction == View.FOCUS_DOWN) {
                return Direction.AHEAD;
            }
        }
        return Direction.SAME;
    }

    /**
     * Null entries are skipped. The result is a new list, so the input is left unchanged.
     */
    public static List<? extends View> filterStrictlyFocusable(List<? extends View> views) {
        List<View> extractedFocusables = Lists.newArrayList();
        for (View v : views) {
            if (v != null) {
                if (ViewUtil.isStrictlyFocusable(v, true, true)) {
                    extractedFocusables.add(v);
                }
            }
        }
        return extractedFocusables;
    }

    /**
     * Gets the focusable immediate children of the given {@code parent}.
     *
     * @param parent The parent to pull children from.
     * @return a list of the focusable children.
     */
    public static List<View> getAllFocusableChildren(ViewGroup parent) {
        List<View> allFocusableChildren = Lists.newArrayList();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (ViewUtil.isStrictlyFocusable(child, true, true)) {
                allFocusableChildren.add(child);
            }
        }
        return allFocusableChildren;
    }

    public static List<View> getAllChildren(ViewGroup parent) {
        List<View> children = Lists.newArrayList();
        for (int i = 0; i < parent.getChildCount(); i++) {
            children.add(parent.getChildAt(i));
        }
        return children;
    }

    /**
     * Passed to ViewUtil.isStrictlyFocusable by isFocusable; subclasses can override it to change
     * the focusability check.
     */
    public boolean allowsChildFocusable() {
        return false;
    }

    /**
     * A listener that can be added to responded to the change in the focused view.
     */
    public interface OnFocusedChildChangedListener {

        /**
         * Called when focus has changed among the managed views.
         *
         * @param oldSelectedChild The old child that was selected.
         * @param newSelectedChild The new child that is selected.
         */
        void onFocusedChildChanged(View oldSelectedChild, View newSelectedChild);

    }

    public enum Orientation {
        VERTICAL,
        HORIZONTAL
    }

    /**
     * The default delegate, which manages the focusable immediate children of the
     * view group.
     */
    public static final class DefaultDelegate implements Delegate {
        private final ViewGroup mViewGroup;

        public DefaultDelegate(ViewGroup viewGroup) {
            mViewGroup = viewGroup;
        }

        @Override
        public List<View> getChildren() {
            return getAllFocusableChildren(mViewGroup);
        }

    }

    private enum Direction {
        AHEAD,
        BEHIND,
        SAME
    }

    /**
     * The basic delegate, which supplies the views that need to be managed.
     */
    public interface Delegate {

        /**
         * Creates the list of children who are being managed.
         *
         * @return The children being managed.
         */
        List<? extends View> getChildren();

    }

}
