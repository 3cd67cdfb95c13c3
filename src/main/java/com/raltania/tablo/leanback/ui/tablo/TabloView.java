/*
 * Root view of the Tablo screen. It inflates a layout holding a content container and a popover
 * container, and gives focus to each popover as it is added. When focus is requested from outside,
 * it prefers the topmost popover, then the content, then the default search. Key events are shown
 * to an optional listener before normal dispatch.
 */
package com.raltania.tablo.leanback.ui.tablo;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.ContentFragmentView;

public final class TabloView extends FrameLayout {
	private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_tablo;

	private ContentFragmentView mContentContainer;
	private FrameLayout mPopoverContainer;
	private DispatchKeyListener mDispatchKeyListener;

	public interface DispatchKeyListener {
		void dispatchKeyEvent(KeyEvent event);
	}

	public TabloView(@NonNull Context context) {
		super(context);
		init();
	}

	public TabloView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TabloView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public TabloView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		inflate(getContext(), LAYOUT_RESOURCE_ID, this);

		mContentContainer = (ContentFragmentView)findViewById(R.id.contentView);
		mPopoverContainer = (FrameLayout)findViewById(R.id.tabloPopoverContainer);

		mPopoverContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				// Only direct children of the popover container take focus here.
				if (child.getParent() == mPopoverContainer) {
					child.requestFocus();
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {

			}
		});
	}

	public void setDispatchKeyListener(DispatchKeyListener dispatchKeyListener) {
		mDispatchKeyListener = dispatchKeyListener;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;

		// The listener only observes the event; its return type is void, so super decides whether
		// the key is handled.
		if (mDispatchKeyListener != null) {
			mDispatchKeyListener.dispatchKeyEvent(event);
		}

		handled = super.dispatchKeyEvent(event);

		return handled;
	}

	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		int popoverChildCount = mPopoverContainer.getChildCount();
		// Walks from the last child down, so with two popovers index 1 is tried before index 0 and
		// the most recently added one wins.
		for (int i = popoverChildCount - 1; i >= 0; i--) {
			View popoverView = mPopoverContainer.getChildAt(i);
			if (popoverView.requestFocus(direction, previouslyFocusedRect)) {
				return true;
			}
		}

		// Content is tried only when no popover exists. If popovers exist but none takes focus,
		// the default search runs instead.
		if (mPopoverContainer.getChildCount() < 1) {
			if (mContentContainer.requestFocus(direction, previouslyFocusedRect)) {
				return true;
			}
		}

		return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
	}
}
