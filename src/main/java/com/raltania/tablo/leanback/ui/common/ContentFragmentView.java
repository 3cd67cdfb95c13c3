/*
 * Builds a focus-managed host from an inflated layout that holds a content container and a popover
 * container, plus a 1x1 focusable placeholder view added beneath them. When focus is requested,
 * the popover gets the first chance, then the content, then the placeholder. The hierarchy
 * listeners move focus into a newly added child while focus is parked on the placeholder, and then
 * make the placeholder unfocusable again. Key events reach an optional delegate before any child
 * sees them.
 */
package com.raltania.tablo.leanback.ui.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.DispatchKeyDelegate;

public final class ContentFragmentView extends FrameLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_content;
    private Class<? extends Fragment> fragmentClass;
    private FrameLayout mPopoverContainer;
    private View mFocusHolder;
    /**
     * Typed as ContentContainer, so the layout's contentContainer view must be that class, or the
     * assignment from findViewById fails with a ClassCastException.
     */
    private ContentContainer mContentContainer;
    private DispatchKeyDelegate mKeyDelegate;

    public ContentFragmentView(@NonNull Context context) {
        super(context);
        init();
    }

    public ContentFragmentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentFragmentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ContentFragmentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflation must come before the findViewById calls; the placeholder is inserted at index 0 so
     * it sits under the inflated children in drawing order.
     */
    private void init() {
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);
        mContentContainer = findViewById(R.id.contentContainer);

        mPopoverContainer = findViewById(R.id.popoverContainer);
        mFocusHolder = new View(getContext());
        mFocusHolder.setFocusable(true);
        // A 1x1 size keeps the placeholder invisible in practice while still letting it hold focus
        // when both containers are empty.
        mFocusHolder.setLayoutParams(new LayoutParams(1, 1));
        mFocusHolder.setId(R.id.focusHolder);
        this.addView(mFocusHolder, 0);

        mPopoverContainer.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // A new popover may take focus away from either the placeholder or the content, so
                // an opened popover grabs focus over what lies beneath it; if the child refuses
                // focus, the placeholder stays focusable.
                if (mFocusHolder.hasFocus() || mContentContainer.hasFocus()) {
                    if (child.requestFocus()) {
                        mFocusHolder.setFocusable(false);
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });

        mContentContainer.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Content takes focus only from the placeholder, so content added while a popover
                // is focused leaves focus in the popover.
                if (mFocusHolder.hasFocus() && child.requestFocus()) {
                    mFocusHolder.setFocusable(false);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });
    }

    public void setFragmentName(Class<? extends Fragment> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    public void setKeyDelegate(DispatchKeyDelegate keyDelegate) {
        mKeyDelegate = keyDelegate;
    }

    public FrameLayout getContentContainer() {
        return mContentContainer;
    }

    public FrameLayout getPopoverContainer() {
        return mPopoverContainer;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A delegate that returns true consumes the event, and no child of this view receives it.
        if (mKeyDelegate != null && mKeyDelegate.dispatchKeyEvent(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        final boolean hasContent = mContentContainer.getChildCount() > 0;
        final boolean hasPopover = mPopoverContainer.getChildCount() > 0;

        //focus popover container first
        if (hasPopover && mPopoverContainer.requestFocus(direction, previouslyFocusedRect)) {
            return true;
        }

        //then focus content
        if (hasContent && mContentContainer.requestFocus(direction, previouslyFocusedRect)) {
            return true;
        }

        //make focus holder available as a focus target
        mFocusHolder.setFocusable(true);

        //then focus focus holder (if popover and app content view are both sans children)
        if (mFocusHolder.requestFocus(direction, previouslyFocusedRect)) {
            return true;
        }

        //else default behavior
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    public static final class ContentContainer extends FrameLayout {
        public ContentContainer(@NonNull Context context) {
            super(context);
        }

        public ContentContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public ContentContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public ContentContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
            // With no children, focus handling falls back to the default FrameLayout search.
            if (getChildCount() < 1) return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);

            // The last child is the most recently added one and is drawn on top; if it already
            // holds focus, the method reports success without moving focus.
            View child = getChildAt(getChildCount() - 1);
            if (child.hasFocus()) {
                return true;
            } else if (child.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
            // Reached when the top child refuses focus, so the default search may then focus a
            // lower child.
            return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
        }
    }
}
