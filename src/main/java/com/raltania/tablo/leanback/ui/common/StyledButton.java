package com.raltania.tablo.leanback.ui.common;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Checkable;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.ButtonAppearanceHelper;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.ui.rx.ExecutingStateView;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.ui.util.UiUtils;

/**
 * Stylized button
 */
public class StyledButton extends AppCompatButton implements ButtonAppearanceHelper.Listener,
		ExecutingStateView, Checkable {
	/**
	 * Cleared by setEnabled. It gates only performClick and callOnClick; View's own enabled state
	 * is left untouched.
	 */
	private boolean mIsClickable = true;

	private ButtonAppearanceHelper mButtonAppearanceHelper;
	private AnimatorSet mAnimatorSet;

	/**
	 * While set, real focus changes no longer reach the helper, so the focused look stays.
	 */
	private boolean mAlwaysHasFocusedAppearance;
	private boolean mAdjustDrawablesColor;

	private boolean mChecked;

	public StyledButton(Context context) {
		super(context);
		initialize(context, null);
	}

	public StyledButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initialize(context, attributeSet);
	}

	public StyledButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
		initialize(context, attributeSet);
	}

	private void initialize(Context context, AttributeSet attributeSet) {
		Resources res = getResources();

		// Created before setEnabled and before the background colour, both of which depend on it.
		mButtonAppearanceHelper = new ButtonAppearanceHelper(context, this, isInEditMode());

		// Configure the padding
		int horizontalPadding;
		int verticalPadding;
		if (!isInEditMode()) {
			horizontalPadding = (int)res.getDimension(R.dimen.common_button_horizontal_padding);
			verticalPadding = (int)res.getDimension(R.dimen.common_button_vertical_padding);
		}
		else {
			horizontalPadding = UiUtils.convertDpToPixel(getContext(), 12);
			verticalPadding = UiUtils.convertDpToPixel(getContext(), 6);
		}
		setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

		// Set the defaults to the style
		int defaultAlignment = View.TEXT_ALIGNMENT_CENTER;
		float defaultTextSize;
		if (!isInEditMode()) {
			defaultTextSize = res.getDimension(R.dimen.common_font_size_body);
		}
		else {
			// In the editor, resource dimensions may not resolve, so a fixed 16 sp stands in.
			defaultTextSize = (UiUtils.convertSpToPixel(getContext(), 16));
		}

		// Set the alignment, text size, font and gravity
		setTextAlignment(defaultAlignment);
		// These defaults are applied before the XML attributes, so any attribute values override
		// them.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
		setTypeface(ResourcesCompat.getFont(context, R.font.common_body_font));
		setGravity(Gravity.CENTER);

		// Read values from the xml layout
		if (attributeSet != null) {
			readValuesFromAttributes(context, attributeSet);
		}

		float cornerRadius;
		if (!isInEditMode()) {
			cornerRadius = res.getDimension(R.dimen.common_button_corner_radius);
		}
		else {
			cornerRadius = UiUtils.convertSpToPixel(getContext(), 2);
		}

		// Create the default background
		RoundedGradientDrawable drawable = new RoundedGradientDrawable();
		drawable.setColor(mButtonAppearanceHelper.getUnfocusedBackgroundColor());
		drawable.setCornerRadius(cornerRadius);

		// Set the background
		setBackground(drawable);

		// Make this view focusable
		setFocusable(true);
		setFocusableInTouchMode(true);

		// Enable this view
		setEnabled(true);

		// Update the check state
		updateCheckState();
	}

	public void setAdjustDrawablesColor(boolean adjust) {
		mAdjustDrawablesColor = adjust;
		// Only stores the flag and redraws; nothing in this class reads the flag.
		invalidate();
	}

	/**
	 * Reads values from the xml attribute set.
	 *
	 * @param context      The context.
	 * @param attributeSet The xml attribute set.
	 */
	private void readValuesFromAttributes(Context context, AttributeSet attributeSet) {
		// Read these values from the xml layout
		TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.StyledButton, 0, 0);

		try {
			// Read the layout values
			float defaultTextSize;
			if (!isInEditMode()) {
				defaultTextSize = context.getResources().getDimension(R.dimen.common_font_size_body);
			}
			else {
				defaultTextSize = (UiUtils.convertSpToPixel(getContext(), 16));
			}
			int alignment = a.getInteger(R.styleable.StyledButton_android_textAlignment, View.TEXT_ALIGNMENT_CENTER);
			float textSize = a.getDimension(R.styleable.StyledButton_android_textSize, defaultTextSize);

			setTextAlignment(alignment);
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		catch (Exception e) {
			// Print out the exception
			e.printStackTrace();
		}
		finally {
			// Recycle the typedarray
			a.recycle();
		}
	}

	/**
	 * Disassociate the button appearance helper.  By doing this, the button can maintain a specific 'focused' like
	 * state independent of focused.
	 */
	public void setAlwaysHasFocusedAppearance() {
		// Set before applying focus, so that a later onFocusChanged cannot undo the focused look.
		mAlwaysHasFocusedAppearance = true;

		// Apply the state
		mButtonAppearanceHelper.onFocusChanged(true);
	}

	/**
	 * Associates the button appearance helper.  By doing this, the animations associated with focus changes will be
	 * active and the drawable state will change with the focus state.
	 */
	public void clearAlwaysHasFocusedAppearance() {
		mAlwaysHasFocusedAppearance = false;

		// Apply the state based on whether or not we have focus
		mButtonAppearanceHelper.onFocusChanged(hasFocus());
	}

	/**
	 * Applies the focus state to the view.
	 *
	 * @param focused True to have the focused appearance, false otherwise.
	 */
	public void applyFocusAppearance(boolean focused) {
		// Bypasses the always-focused flag; a later focus change can override this.
		mButtonAppearanceHelper.onFocusChanged(focused);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Does not call super, so the View stays enabled for focus and keys; only clicks are
		// blocked.
		mIsClickable = enabled;
		mButtonAppearanceHelper.setEnabled(enabled);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		// Apply the focus state
		if (!mAlwaysHasFocusedAppearance) {
			mButtonAppearanceHelper.onFocusChanged(focused);
		}
	}

	@Override
	public void setIsExecuting(boolean isExecuting) {
		mButtonAppearanceHelper.setIsExecuting(isExecuting);
	}

	@Override
	public boolean performClick() {
		if (!mIsClickable)
		 	return false;

		return super.performClick();
	}

	@Override
	public boolean callOnClick() {
		if (!mIsClickable)
		 	return false;

		return super.callOnClick();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Proxy click state changes
		if (KeyEventUtil.isClick(keyCode)) {
			mButtonAppearanceHelper.onClickDown();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Proxy click state changes
		if (KeyEventUtil.isClick(keyCode)) {
			mButtonAppearanceHelper.onClickUp();
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Public, so the property animator reaches it by the name "roundedBackgroundColor".
	 */
	public void setRoundedBackgroundColor(int color) {
		// Update the background color
		RoundedGradientDrawable drawable = (RoundedGradientDrawable) getBackground();
		drawable.setColor(color);
	}

	private int getRoundedBackgroundColor() {
		RoundedGradientDrawable drawable = (RoundedGradientDrawable) getBackground();
		return drawable.getHackedColor();
	}

	@Override
	public void animateTo(ButtonAppearanceHelper.Appearance appearance, long duration) {
		// Ensure that the values are applied immediately for the editor
		if (isInEditMode()) {
			// The editor does not run animators, so the final values are applied directly.
			applyImmediately(appearance.getTextColor(), appearance.getBackgroundColor(), appearance.getElevation());
			return;
		}

		// Create animations for the roundedBackground and the text color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mAnimatorSet != null) {
				mAnimatorSet.cancel();
			}

			Animator ba = ObjectAnimator.ofArgb(this, "roundedBackgroundColor",
					getRoundedBackgroundColor(),
					appearance.getBackgroundColor())
					.setDuration(duration);

			// Animates this button's own text color, unlike StyledActionButton, which animates its
			// child text view.
			Animator ta = ObjectAnimator.ofArgb(this, "textColor",
					getCurrentTextColor(),
					appearance.getTextColor())
					.setDuration(duration);

			Animator ea = ObjectAnimator.ofFloat(this, "elevation",
					getElevation(),
					appearance.getElevation())
					.setDuration(duration);

			mAnimatorSet = new AnimatorSet();
			mAnimatorSet
					.play(ba)
					.with(ta)
					.with(ea);
			mAnimatorSet.start();
		}
		else {
			// For older versions of android, just set the value
			setRoundedBackgroundColor(appearance.getBackgroundColor());
			setTextColor(appearance.getTextColor());
		}

		// Update the check state
		updateCheckState();
	}

	private void applyImmediately(int textColor, int backgroundColor, float elevation) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setRoundedBackgroundColor(backgroundColor);
			setTextColor(textColor);
			setElevation(elevation);
		}
		else {
			setRoundedBackgroundColor(backgroundColor);
			setTextColor(textColor);
		}
	}

	/**
	 * Changes the checked state of the button
	 *
	 * @param checked True to make the button appear checked, false otherwise
	 */
	@Override
	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;

			// Update the check state
			updateCheckState();

			// The compound drawable changes the content width, so the view is measured again.
			requestLayout();
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	/**
	 * Gets the resource identifier for the check mark drawable depending on whether or not we have focus.
	 *
	 * @param focused True for focused, false otherwise.
	 * @return The identifier for the check mark.
	 */
	@DrawableRes
	private int getCheckMarkDrawableForState(boolean focused) {
		if (focused) {
			// Black when focused and white otherwise, presumably to contrast with the focused and
			// unfocused backgrounds.
			return R.drawable.ic_check_black_24dp;
		}
		return R.drawable.ic_check_white_24dp;
	}

	/***
	 * Updates the state of the check mark to reflect if the button is 'checked'
	 */
	private void updateCheckState() {
		if (mChecked) {
			// Assumes the check drawables load as BitmapDrawable; a vector or other drawable type
			// would fail this cast.
			BitmapDrawable checkMarkDrawable = (BitmapDrawable)ContextCompat.getDrawable(getContext(),
					getCheckMarkDrawableForState(mButtonAppearanceHelper.isFocused()));
			setCompoundDrawablesWithIntrinsicBounds(null, null, checkMarkDrawable, null);
			// Negative padding equal to the icon width, so the drawable overlaps the text area
			// instead of pushing the centred text left. A 24 px icon gives padding of -24.
			setCompoundDrawablePadding(-checkMarkDrawable.getIntrinsicWidth());
		}
		else {
			setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			setCompoundDrawablePadding(0);
		}
	}
}
