/*
 * A focusable settings row that acts as a single button. It shows a start label, an end label, a
 * spinner and a forward indicator over a rounded background, and delegates its look to a
 * ButtonAppearanceHelper. Focus, enable state, executing state and click key presses are reported
 * to the helper, which calls back animateTo with a target appearance; animateTo then fades the
 * background, the label colors, the indicator tint and the elevation together. D-pad right acts as
 * a click, clicks are refused while the row is disabled, and help messages are published through a
 * BehaviorSubject.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.rows;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.graphics.drawable.DrawableCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.ButtonAppearanceHelper;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.ui.rx.ExecutingStateView;
import com.raltania.tablo.ui.util.KeyEventUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * Implementation of a modal button (start text, end text) for section rows. Besides the two labels it
 * contains a spinner shown while executing and a forward modal switch indicator.
 */
public class ModalButtonRowView extends RelativeLayout implements SectionRow,
        ButtonAppearanceHelper.Listener, ExecutingStateView {

    /**
     * The layout must contain the ids row_container, start_label, end_label, spinner and
     * forward_modal_switch_indicator that init looks up.
     */
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_settings_modal_button_row;

    private ButtonAppearanceHelper mButtonAppearanceHelper;

    // Views
    private RelativeLayout mRoot;
    private TextView mStartLabelView;
    private TextView mEndLabelView;
    private ProgressBar mSpinner;
    // Modal indicator data
    private boolean mShouldDisplayModalIndicator;
    private ImageView mForwardModalSwitchIndicatorView;
    /**
     * The indicator's background drawable, tinted through a color filter in setIndicatorColor.
     */
    private Drawable mForwardModalSwitchIndicatorDrawable;
    /**
     * The last color applied by setIndicatorColor, used as the start value of the indicator fade
     * in animateTo; it stays 0 until the first call.
     */
    private int mForwardModalSwitchIndicatorColor;
    private boolean mIsExecuting;
    /**
     * The last set started by animateTo; it is canceled before a new one starts, so two sets never
     * drive the same properties at once.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Created with an empty string, so every subscriber gets a value immediately and then the
     * latest message.
     */
    private BehaviorSubject<String> mHelpMessageProperty;
    private String mHintMessage;
    /**
     * Gates performClick, callOnClick and the press feedback in onKeyDown and onKeyUp; it starts
     * as true.
     */
    private boolean mIsClickable = true;

    public ModalButtonRowView(Context context) {
        super(context);
        init(context, null);
    }

    public ModalButtonRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ModalButtonRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ModalButtonRowView(Context context, AttributeSet attrs, int defStyle, int styleRes) {
        super(context, attrs, defStyle, styleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflated first, because everything below looks up views from this layout.
        inflate(context, LAYOUT_RESOURCE_ID, this);

        // SectionRow
        mHintMessage = "";

        // Initialize properties
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClipChildren(false);
        setClipToPadding(false);
        // Take focus before any descendant
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        // Created before the background drawable, whose first color comes from the helper; the
        // helper reports appearance changes back to this view as its Listener.
        mButtonAppearanceHelper = new ButtonAppearanceHelper(context, this);

        // Initialize data
        mHelpMessageProperty = BehaviorSubject.createDefault("");

        mRoot = findViewById(R.id.row_container);

        // Views
        mStartLabelView = findViewById(R.id.start_label);
        mEndLabelView = findViewById(R.id.end_label);
        mSpinner = findViewById(R.id.spinner);
        mForwardModalSwitchIndicatorView = findViewById(R.id.forward_modal_switch_indicator);
        // The indicator's background drawable is kept so setIndicatorColor can apply its color
        // filter directly.
        mForwardModalSwitchIndicatorDrawable = mForwardModalSwitchIndicatorView.getBackground();

        // From API 21 the tint mode is set on the view, and before that on the drawable through
        // DrawableCompat. SRC_ATOP paints the color only over the drawable's existing pixels, so
        // the indicator keeps its shape.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mForwardModalSwitchIndicatorView.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        } else {
            DrawableCompat.setTintMode(mForwardModalSwitchIndicatorDrawable, PorterDuff.Mode.SRC_ATOP);
        }

        // animateTo and the color accessors cast mRoot's background to RoundedGradientDrawable, so
        // on API 21 and above this drawable must stay in place.
        RoundedGradientDrawable drawable = new RoundedGradientDrawable();
        drawable.setColor(mButtonAppearanceHelper.getUnfocusedBackgroundColor());
        drawable.setCornerRadius(context.getResources().getDimension(com.raltania.tablo.ui.R.dimen.common_button_corner_radius));
        mRoot.setBackground(drawable);

        // Apply the XML values
        if (attrs != null) {
            applyAttributes(attrs);
        }
    }

    /**
     * Follows the same pattern as the other rows: only attributes present in XML are visited, null
     * strings are skipped, any other index throws, and recycle runs in every case.
     */
    private void applyAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ModalButtonRowView, 0, 0);
        try {
            for (int i = 0; i < typedArray.getIndexCount(); i++) {
                int attr = typedArray.getIndex(i);
                if (attr == R.styleable.ModalButtonRowView_startText) {
                    String text = typedArray.getString(attr);
                    if (text != null) {
                        mStartLabelView.setText(text);
                    }

                } else if (attr == R.styleable.ModalButtonRowView_endText) {
                    String text = typedArray.getString(attr);
                    if (text != null) {
                        mEndLabelView.setText(text);
                    }

                } else {
                    throw new IllegalStateException("Received unknown ModalButtonRowView: " + attr);
                }
            }

        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    // SectionRow interface

    @Override
    public String getHintMessage() {
        return mHintMessage;
    }

    public void setHintMessage(String hintMessage) {
        mHintMessage = hintMessage;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the flag and the helper are updated; the View's own enabled state is left
        // unchanged, and clicks are blocked through mIsClickable instead.
        mIsClickable = enabled;
        mButtonAppearanceHelper.setEnabled(enabled);
    }

    // When the view receives a focus change, forward this event to the appearance helper
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        mButtonAppearanceHelper.onFocusChanged(gainFocus);
    }

    @Override
    public void setIsExecuting(boolean isExecuting) {
        // The flag is stored before the visibility update. setHasForwardModalSwitchIndicator also
        // reads it, so an indicator change made while executing keeps the indicator hidden.
        mIsExecuting = isExecuting;
        mButtonAppearanceHelper.setIsExecuting(isExecuting);

        // Update modal switch indicator/spinner visibility
        if (mIsExecuting) {
            // Hide indicator, show spinner
            mForwardModalSwitchIndicatorView.setVisibility(INVISIBLE);
            mSpinner.setVisibility(VISIBLE);
        } else {
            // Show indicator, hide spinner
            mForwardModalSwitchIndicatorView.setVisibility(mShouldDisplayModalIndicator ? VISIBLE : INVISIBLE);
            // The indicator only ever becomes INVISIBLE and keeps its space in the layout, while
            // the spinner is removed from the layout with GONE when not executing.
            mSpinner.setVisibility(GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true on the down event stops the key here, so focus does not move to the
        // right. The up event is not intercepted and reaches onKeyUp through super.
        if (KeyEventUtil.isKeyDown(event) && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Right acts as a click on this row
            performClick();
            return true;

        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    // These methods only pass the pressed state on to the appearance helper.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Nothing is consumed here; super's result is returned, so View's default handling of
        // click keys still runs.
        if (mIsClickable && (KeyEventUtil.isClick(keyCode) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            mButtonAppearanceHelper.onClickDown();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mIsClickable && (KeyEventUtil.isClick(keyCode) || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            mButtonAppearanceHelper.onClickUp();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean performClick() {
        // Short-circuit: while disabled, super.performClick is never called, so no listener runs
        // and false is returned.
        return mIsClickable && super.performClick();
    }

    @Override
    public boolean callOnClick() {
        // Applies the same gate to programmatic clicks made through callOnClick.
        return mIsClickable && super.callOnClick();
    }

    // ButtonAppearanceHelper.Listener Interface

    @SuppressLint("ObjectAnimatorBinding")
    @Override
    public void animateTo(final ButtonAppearanceHelper.Appearance appearance, long durationMs) {
        // The animated path needs ofArgb from API 21; on older versions the final colors are set
        // at once and elevation is not changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mAnimatorSet != null) {
                // cancel leaves each property at its mid-fade value, and those values become the
                // start values below, so a quick change of appearance blends on from there.
                mAnimatorSet.cancel();
            }

            // The fade starts from the colors on screen: the background from its drawable, the
            // labels from their current text colors, and the indicator from
            // mForwardModalSwitchIndicatorColor.
            final int roundedBackgroundAnimationStartColor = getRoundedBackgroundColor();

            mAnimatorSet = new AnimatorSet();
            // "roundedBackgroundColor" and "indicatorColor" resolve by reflection to the public
            // setRoundedBackgroundColor and setIndicatorColor; renaming either breaks the
            // animation without error.
            mAnimatorSet.play(ObjectAnimator.ofArgb(this, "roundedBackgroundColor", roundedBackgroundAnimationStartColor,
                    appearance.getBackgroundColor()))
                    .with(ObjectAnimator.ofArgb(mStartLabelView, "textColor", mStartLabelView.getCurrentTextColor(), appearance.getTextColor()))
                    .with(ObjectAnimator.ofArgb(mEndLabelView, "textColor", mEndLabelView.getCurrentTextColor(), appearance.getTextColor()))
                    .with(ObjectAnimator.ofArgb(this, "indicatorColor", mForwardModalSwitchIndicatorColor, appearance.getTextColor()))
                    .with(ObjectAnimator.ofFloat(mRoot, "elevation", mRoot.getElevation(), appearance.getElevation()));
            // All five animators share one duration, so they stay in step.
            mAnimatorSet.setDuration(durationMs);
            mAnimatorSet.start();

        } else {
            mRoot.setBackgroundColor(appearance.getBackgroundColor());
            mStartLabelView.setTextColor(appearance.getTextColor());
            mEndLabelView.setTextColor(appearance.getTextColor());
            setIndicatorColor(appearance.getTextColor());
        }
    }

    public void setRoundedBackgroundColor(@ColorInt int color) {
        RoundedGradientDrawable roundedGradientDrawable = (RoundedGradientDrawable) mRoot.getBackground();
        roundedGradientDrawable.setColor(color);
    }

    /**
     * Reads the drawable's current color, which becomes the start value of the background fade.
     */
    private int getRoundedBackgroundColor() {
        RoundedGradientDrawable roundedGradientDrawable = (RoundedGradientDrawable) mRoot.getBackground();
        return roundedGradientDrawable.getHackedColor();
    }

    /**
     * This is public so the animator can call it as the indicatorColor setter on every frame; the
     * stored value becomes the start of the next fade.
     */
    public void setIndicatorColor(int indicatorColor) {
        mForwardModalSwitchIndicatorColor = indicatorColor;
        mForwardModalSwitchIndicatorDrawable.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);
        // Redraw the indicator with the new color filter
        mForwardModalSwitchIndicatorView.invalidate();
    }

    public void setHasForwardModalSwitchIndicator(boolean hasModalSwitchIndicator) {
        mShouldDisplayModalIndicator = hasModalSwitchIndicator;
        // Executing takes priority. For example, turning the indicator on while mIsExecuting is
        // true leaves it INVISIBLE until setIsExecuting(false) shows it again from the stored
        // flag.
        int visibility = (mShouldDisplayModalIndicator && !mIsExecuting) ? VISIBLE : INVISIBLE;
        mForwardModalSwitchIndicatorView.setVisibility(visibility);
    }

    public void setStartLabelText(String text) {
        mStartLabelView.setText(text);
    }

    public String getStartLabelText() {
        return mStartLabelView.getText().toString();
    }

    /**
     * This overload takes a string resource id and lets TextView resolve it.
     */
    public void setStartLabelText(int stringResId) {
        mStartLabelView.setText(stringResId);
    }

    public void setEndLabelText(String text) {
        mEndLabelView.setText(text);
    }

    public String getEndLabelText() {
        return mEndLabelView.getText().toString();
    }

    public void setButtonHelpMessage(String helpMessage) {
        // Pushes the message to current subscribers and keeps it as the value replayed to later
        // ones.
        mHelpMessageProperty.onNext(helpMessage);
    }

    public Observable<String> getHelpMessageObservable() {
        // Returns the subject itself, typed as Observable, so each subscriber first receives the
        // latest message.
        return mHelpMessageProperty;
    }
}
