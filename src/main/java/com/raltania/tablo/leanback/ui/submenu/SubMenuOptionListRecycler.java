/*
 * A vertical list for submenu options. It keeps the focused row centred and draws children outside
 * its bounds and padding. It accepts only a SubMenuAdapter, so that when focus enters the list it
 * can go straight to the checked option.
 */
package com.raltania.tablo.leanback.ui.submenu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView;

public final class SubMenuOptionListRecycler extends VerticalRecyclerView {
	public SubMenuOptionListRecycler(Context context) {
		super(context);
		init();
	}

	public SubMenuOptionListRecycler(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SubMenuOptionListRecycler(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setFocusWindowToCenter(true);
		setFocusScrollCenter(true);

		setClipChildren(false);
		setClipToPadding(false);
	}

	@Override
	public void setAdapter(RecyclerView.Adapter adapter) {
		// A null adapter also fails the instanceof test, so it throws as well.
		if (!(adapter instanceof SubMenuAdapter)) {
			throw new IllegalArgumentException("Adapter must be a subclass of SubMenuAdapter");
		} else {
			super.setAdapter(adapter);
		}
	}

	@Override
	public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
		// The cast relies on setAdapter, which lets only SubMenuAdapter through. If there is no
		// checked view, or that view refuses focus, the default focus search runs instead.
		SubMenuAdapter adapter = (SubMenuAdapter)getAdapter();
		View checkedViewHolderView = adapter.findCheckedOptionView();
		if (checkedViewHolderView != null && checkedViewHolderView.requestFocus(direction, previouslyFocusedRect)) {
			return true;
		}

		return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
	}
}
