/*
 * Vertical, centered LinearLayout that inflates the paywall layout into itself and exposes its
 * video and rescan buttons for focus, click binding and the video background image. Every
 * constructor runs init, so both button fields are set before any public method is called. A long
 * press of D-pad up or down jumps focus straight to the video or rescan button.
 */
package com.raltania.tablo.leanback.ui.paywall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltania.common.HtmlCompat;
import com.raltania.common.platform.Platform;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.ui.common.StyledButton;
import com.raltania.tablo.leanback.ui.common.StyledVideoButton;
import com.raltania.tablo.ui.rx.action.VMActions;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.viewmodel.action.VMAction0;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;

public class PaywallView extends LinearLayout
{
	@SuppressWarnings("unused")
	private static final String TAG = "PaywallView";
	private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_fragment_paywall;

	private StyledVideoButton mVideoButton;
	private StyledButton mRescanButton;

	public PaywallView(Context context)
	{
		super(context);

		init();
	}

	public PaywallView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}

	public PaywallView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		init();
	}

	public PaywallView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		init();
	}

	private void init()
	{
		// Passing this as the root attaches the layout's children to this view, which the
		// findViewById calls below rely on.
		inflate(getContext(), LAYOUT_RESOURCE_ID, this);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		mVideoButton = (StyledVideoButton) findViewById(R.id.video_view);
		mRescanButton = (StyledButton)findViewById(R.id.rescanButton);

		TextView instructionTextView = (TextView)findViewById(R.id.visit_tablotv);
		// Amazon devices get the Amazon instruction string and all others the Android one; the
		// chosen string is parsed as HTML before display.
		int visitTabloString = Platform.currentPlatform().isAmazonDevice() ?
				R.string.paywall_fragment_visit_tablotv_amazon :
				R.string.paywall_fragment_visit_tablotv_android;
		instructionTextView.setText(HtmlCompat.fromHtml(getContext().getString(visitTabloString)));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int keyCode = event.getKeyCode();
		// Only long presses that KeyEventUtil reports as vertical navigation are intercepted; if
		// the target button already has focus, the event falls through to normal dispatch.
		if (event.isLongPress() && KeyEventUtil.isVerticalNavPress(keyCode)) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				if (!mVideoButton.hasFocus()) {
					mVideoButton.requestFocus();
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				if (!mRescanButton.hasFocus()) {
					mRescanButton.requestFocus();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * VMActions.bindClick receives the action, the button and the caller's transform that executes
	 * it; the returned Disposable is owned by the caller.
	 */
	public Disposable bindRescanButton(VMAction0<Void> rescanDiscoveryAction,
	                                 Function<VMAction0<Void>, Disposable> executionTransform)
	{
		return VMActions.bindClick(rescanDiscoveryAction, mRescanButton, executionTransform);
	}

	public Disposable bindVideoButton(VMAction0<String> vmAction,
	                                  Function<VMAction0<String>, Disposable> executionTransform)
	{
		return VMActions.bindClick(vmAction, mVideoButton, executionTransform);
	}

	public void focusRescanButton()
	{
		mRescanButton.requestFocus();
	}

	public void focusVideoButton()
	{
		mVideoButton.requestFocus();
	}

	public void setVideoButtonImage(String imageUrl)
	{
		mVideoButton.setBackgroundImageUrl(imageUrl);
	}
}
