/*
 * Layout container that lets one registered listener take the back key before normal key dispatch
 * sees it.
 */
package com.raltania.tablo.leanback.ui.guiderequired;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.raltania.tablo.ui.common.OnBackPressListener;
import com.raltania.tablo.ui.util.KeyEventUtil;

public class GuideRequiredView extends RelativeLayout {

	private OnBackPressListener mOnBackPressListener;

	/**
	 * The four standard view constructors let the layout be built in code or inflated from XML
	 * with attributes and styles.
	 */
	public GuideRequiredView(Context context) {
		super(context);
	}

	public GuideRequiredView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GuideRequiredView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public GuideRequiredView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Only one listener is kept; setting another replaces it, and passing null removes it.
	 */
	public void setOnBackPressListener(OnBackPressListener onBackPressListener) {
		mOnBackPressListener = onBackPressListener;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The event is consumed only when a listener exists and its onBackPressed returns true;
		// otherwise back, like every other key, goes through RelativeLayout's usual dispatch.
		if (KeyEventUtil.isBack(event, 0)) {
			if (mOnBackPressListener != null && mOnBackPressListener.onBackPressed()) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
