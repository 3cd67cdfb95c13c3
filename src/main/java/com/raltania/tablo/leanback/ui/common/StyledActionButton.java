package com.raltania.tablo.leanback.ui.common;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.ButtonAppearanceHelper;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.ui.rx.ExecutingStateView;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.ui.util.UiUtils;

/**
 * A button for actions on a dialog
 */
public class StyledActionButton extends ViewGroup implements ExecutingStateView,
		ButtonAppearanceHelper.Listener
{
	/**
	 * Gap between the spinner and the text, as a fraction of the measured text height. A text
	 * height of 30 px gives a gap of about 10 px.
	 */
	private static final float SPINNER_TEXT_PADDING_FACTOR = 0.33f;

	/**
	 * Holds the focused, enabled, executing and pressed state, and calls back into animateTo with
	 * the appearance to show.
	 */
	private ButtonAppearanceHelper mButtonAppearanceHelper;

	private TextView mTextView;
	/**
	 * Laid out to the left of the centred text. It takes part in measuring even while invisible,
	 * so showing it never changes the button's size.
	 */
	private View mProgressBar;

	/**
	 * Cleared by setEnabled. It gates only performClick and callOnClick; focus and key handling
	 * are unaffected.
	 */
	private boolean mIsClickable = true;
	private boolean mIsExecuting;

	/**
	 * Kept so that a new appearance change can cancel one still running, instead of two sets
	 * animating the same properties against each other.
	 */
	private AnimatorSet mAnimatorSet;

	public StyledActionButton(Context context) {
		super(context);
		initialize(context, null);
	}

	public StyledActionButton(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initialize(context, attributeSet);
	}

	public StyledActionButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
		initialize(context, attributeSet);
	}

	public StyledActionButton(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
		super(context, attributeSet, defStyleAttr, defStyleRes);
		initialize(context, attributeSet);
	}

	private void initialize(Context context, AttributeSet attributeSet) {
		Resources res = getResources();

		// Created first, because setEnabled at the end of initialize and the default background
		// colour both read from it.
		mButtonAppearanceHelper = new ButtonAppearanceHelper(context, this, isInEditMode());

		// Configure the padding
		int horizontalPadding;
		int verticalPadding;
		if (!isInEditMode()) {
			horizontalPadding = (int)res.getDimension(R.dimen.common_button_horizontal_padding);
			verticalPadding = (int)res.getDimension(R.dimen.common_button_vertical_padding);
		}
		else {
			// In the layout editor the dimension resources may not resolve, so fixed dp values
			// stand in.
			horizontalPadding = UiUtils.convertDpToPixel(getContext(), 12);
			verticalPadding = UiUtils.convertDpToPixel(getContext(), 6);
		}
		setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		// Off so that the spinner, which may be placed inside the left padding, is not clipped.
		setClipToPadding(false);

		// Create the progress bar
		mProgressBar = createStyledProgressBar(context);
		// INVISIBLE rather than GONE, so it still holds its measured size and the width never
		// jumps when executing starts.
		mProgressBar.setVisibility(View.INVISIBLE);
		addView(mProgressBar);

		// Create the text view
		mTextView = createStyledTextView(context);
		addView(mTextView);

		// Read values from the xml layout
		if (attributeSet != null) {
			// Runs after the text view exists, because the attributes are applied directly to it.
			readValuesFromAttributes(context, attributeSet);
		}

		// Create the default background
		RoundedGradientDrawable drawable = new RoundedGradientDrawable();
		drawable.setColor(mButtonAppearanceHelper.getUnfocusedBackgroundColor());
		drawable.setCornerRadius(res.getDimension(R.dimen.common_button_corner_radius));

		// Set the background
		setBackground(drawable);

		// Make this view focusable
		setFocusable(true);
		// Focusable in touch mode too, so focus, and with it the focused appearance, also follows
		// touch.
		setFocusableInTouchMode(true);

		// Enable this view
		setEnabled(true);
	}

	/**
	 * Reads values from the xml attribute set.
	 *
	 * @param context      The context.
	 * @param attributeSet The xml attribute set.
	 */
	private void readValuesFromAttributes(Context context, AttributeSet attributeSet) {
		// Read these values from the xml layout
		TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.StyledActionButton, 0, 0);

		// A failure while reading an attribute is only logged; the text view keeps whatever values
		// were applied before it.
		try {
			// Read the layout values
			int defaultAlignment = View.TEXT_ALIGNMENT_CENTER;
			Resources res = context.getResources();
			float defaultTextSize = res.getDimension(R.dimen.common_font_size_body);
			int alignment = a.getInteger(R.styleable.StyledActionButton_android_textAlignment, defaultAlignment);
			float textSize = a.getDimension(R.styleable.StyledActionButton_android_textSize, defaultTextSize);
			String text = a.getString(R.styleable.StyledActionButton_android_text);

			mTextView.setText(text);
			mTextView.setTextAlignment(alignment);
			mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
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

	/***
	 * Creates a new progress bar with the common styles
	 *
	 * @param context The context.
	 * @return The progress bar.
	 */
	private ProgressBar createStyledProgressBar(Context context) {
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		progressBar.setFocusable(false);
		progressBar.setFocusableInTouchMode(false);
		return progressBar;
	}

	/***
	 * Creates a new text view with the common styles.
	 *
	 * @param context The context.
	 * @return The text view.
	 */
	private TextView createStyledTextView(Context context) {
		TextView textView = new TextView(context);

		// prevent this from getting focus.  Our parent view must receive focus
		textView.setFocusable(false);
		textView.setFocusableInTouchMode(false);

		// Ellipsize long text
		textView.setEllipsize(TextUtils.TruncateAt.END);
		// One line, so the measured text height stays constant. The spinner size and the spinner
		// gap are both derived from that height.
		textView.setLines(1);

		// Set the font, alignment and text size
		Typeface typeface = ResourcesCompat.getFont(context, R.font.common_body_font);
		textView.setTypeface(typeface);
		textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				context.getResources().getDimension(R.dimen.common_font_size_body));

		return textView;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Does not call super, so the View's own enabled flag is never changed. Enablement here is
		// tracked only in this flag and the helper.
		mIsClickable = enabled;
		mButtonAppearanceHelper.setEnabled(enabled);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		mButtonAppearanceHelper.onFocusChanged(focused);
	}

	@Override
	public void setIsExecuting(boolean isExecuting) {
		mIsExecuting = isExecuting;
		mButtonAppearanceHelper.setIsExecuting(isExecuting);

		// Update the progress bar visibility
		mProgressBar.setVisibility(mIsExecuting ? View.VISIBLE : View.INVISIBLE);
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
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get the insets
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();

		// TODO - Doing a lot of work here.  Is there a better way?
		int widthModeSpec = MeasureSpec.getMode(widthMeasureSpec);
		int heightModeSpec = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// These hold the sum of the paddings, the amount taken away from the available size,
		// despite the names.
		int widthLessInsets = paddingLeft + paddingRight;
		int heightLessInsets = paddingTop + paddingBottom;

		// First measure the text view
		int textWidthSize = Math.max(0, widthSize - widthLessInsets);
		int textHeightSize = Math.max(0, heightSize - heightLessInsets);
		// The text is measured first with the parent's modes against the size inside the padding.
		// Its height decides the height of the button and the size of the spinner.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(textWidthSize, widthModeSpec);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(textHeightSize, heightModeSpec);
		mTextView.measure(widthMeasureSpec, heightMeasureSpec);

		// Update our measures sizes
		int textViewWidth = mTextView.getMeasuredWidth();
		int textViewHeight = mTextView.getMeasuredHeight();

		switch (heightModeSpec) {
			default:
				// Only AT_MOST, EXACTLY and UNSPECIFIED are expected; any other mode fails fast.
				throw new IllegalArgumentException("Unrecognized measure spec mode");

			case MeasureSpec.AT_MOST:
				// Use the minimum of the target size  + padding and our height
				heightSize = Math.min(textViewHeight + heightLessInsets, heightSize);
				break;

			case MeasureSpec.EXACTLY:
				// noop
				break;

			case MeasureSpec.UNSPECIFIED:
				// Use our measured text size including padding
				heightSize = textViewHeight + heightLessInsets;
				break;
		}

		// Measure the progress bar
		int progressBarSize = Math.min(heightSize - heightLessInsets, textViewHeight);
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(progressBarSize, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(progressBarSize, MeasureSpec.EXACTLY);
		mProgressBar.measure(widthMeasureSpec, heightMeasureSpec);

		// Ensure that the content fits
		// Compute the total preferred width
		int progressBarWidth = mProgressBar.getMeasuredWidth();
		int spinnerTextPadding = MathUtil.multiply(textViewHeight, SPINNER_TEXT_PADDING_FACTOR);
		// The spinner width and gap are reserved on both sides, so the centred text has room for
		// the spinner on its left. Example: padding 24+24, spinner 28, gap 10, text 100 gives
		// 24+28+10+100+10+28+24 = 224.
		int preferredWidth = paddingLeft + progressBarWidth + spinnerTextPadding +
				textViewWidth + spinnerTextPadding + progressBarWidth + paddingRight;

		// Compute the preferred height
		int preferredHeight = heightSize;

		// Update the text view measurements to fit the text in the given width
		// if the control was not measured with unspecified widths
		if (preferredWidth > widthSize && widthModeSpec != MeasureSpec.UNSPECIFIED) {
			// Measure the text view
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(
					Math.max(0, widthSize - (paddingLeft + progressBarWidth + spinnerTextPadding + paddingRight)),
					MeasureSpec.AT_MOST);
			// The width is remeasured only when the preferred width overflows a bounded width.
			// Only one spinner and one gap are subtracted here, so the text can extend into the
			// right-hand reserve. The height is pinned to the first measurement.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(textViewHeight, MeasureSpec.EXACTLY);
			mTextView.measure(widthMeasureSpec, heightMeasureSpec);
		}

		// Update the measured width from the mode
		switch (widthModeSpec) {
			default:
				throw new IllegalArgumentException("Unrecognized measure spec mode");

			case MeasureSpec.AT_MOST:
				widthSize = Math.min(preferredWidth, widthSize);
				break;

			case MeasureSpec.EXACTLY:
				// noop
				break;

			case MeasureSpec.UNSPECIFIED:
				widthSize = preferredWidth;
				break;
		}

		// Update the measured dimension
		setMeasuredDimension(widthSize, preferredHeight);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int paddingLeft = getPaddingLeft();

		int widthProgressBar = mProgressBar.getMeasuredWidth();
		int heightProgressBar = mProgressBar.getMeasuredHeight();
		int widthTextView = mTextView.getMeasuredWidth();
		int heightTextView = mTextView.getMeasuredHeight();
		// The spinner shares this top, so both line up with the vertically centred text.
		int textTop = (height - heightTextView) / 2;

		int spinnerTextPadding = MathUtil.multiply(heightTextView, SPINNER_TEXT_PADDING_FACTOR);

		// Center the text view
		int textLeft = Math.max(paddingLeft, (width - widthTextView) / 2);
		mTextView.layout(textLeft, textTop, textLeft + widthTextView, textTop + heightTextView);

		// Layout the spinner to the left of the text view
		int spinnerLeft = Math.max(Math.max(2, paddingLeft / 2), textLeft - spinnerTextPadding - widthProgressBar);
		mProgressBar.layout(spinnerLeft, textTop, spinnerLeft + widthProgressBar, textTop + heightProgressBar);
	}

	/**
	 * Sets the color of the background
	 *
	 * @param color The new background color
	 */
	public void setRoundedBackgroundColor(int color) {
		// Update the background color
		RoundedGradientDrawable drawable = (RoundedGradientDrawable) getBackground();
		drawable.setColor(color);
	}

	/**
	 * Returns the color of the background
	 *
	 * @return The color of the background
	 */
	public int getRoundedBackgroundColor() {
		RoundedGradientDrawable drawable = (RoundedGradientDrawable) getBackground();
		return drawable.getHackedColor();
	}

	/**
	 * Sets the text
	 *
	 * @param resource The resource to use.
	 */
	public void setText(int resource) {
		mTextView.setText(resource);
	}

	public void setText(String text) {
		mTextView.setText(text);
	}

	public void setText(CharSequence text) {
		mTextView.setText(text);
	}

	public void setTextSize(int unit, float size) {
		mTextView.setTextSize(unit, size);
	}

	public void setTextColor(int color) {
		mTextView.setTextColor(color);
	}

	public CharSequence getText() {
		return mTextView.getText();
	}

	public void setTypeface(Typeface typeface) {
		mTextView.setTypeface(typeface);
	}

	public void setGravity(int gravity) {
		mTextView.setGravity(gravity);
	}

	@Override
	public String toString() {
		return "StyledActionButton(" + System.identityHashCode(this) + ", '" + mTextView.getText() + "')";
	}

	@Override
	public void animateTo(ButtonAppearanceHelper.Appearance appearance, long duration) {
		// Create animations for the roundedBackground and the text color
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isInEditMode()) {
			if (mAnimatorSet != null) {
				// Cancels the previous set, so that its animators stop writing to these
				// properties.
				mAnimatorSet.cancel();
			}

			mAnimatorSet = new AnimatorSet();
			// The animations start from the current values, so an interrupted change continues
			// from wherever it stopped.
			mAnimatorSet.play(
					ObjectAnimator.ofArgb(this, "roundedBackgroundColor",
							getRoundedBackgroundColor(),
							appearance.getBackgroundColor())
							.setDuration(duration)).with(
					ObjectAnimator.ofArgb(mTextView, "textColor",
							mTextView.getCurrentTextColor(),
							appearance.getTextColor())
							.setDuration(duration)).with(
					ObjectAnimator.ofFloat(this, "elevation",
							getElevation(),
							appearance.getElevation())
							.setDuration(duration));
			mAnimatorSet.start();
		}
		else {
			// For older versions of android, just set the value
			setRoundedBackgroundColor(appearance.getBackgroundColor());
			mTextView.setTextColor(appearance.getTextColor());
		}
	}
}
