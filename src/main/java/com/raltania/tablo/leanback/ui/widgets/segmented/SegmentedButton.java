/*
 * Builds one segment of a segmented control: an inflated Button with a checked-indicator view,
 * drawn on a colored background whose rounded corners follow the segment's CornerConfig. Focus,
 * click-key, enabled and executing changes go to a ButtonAppearanceHelper, which calls back
 * animateTo with the appearance to show. animateTo then animates background color, text color and
 * elevation together, or sets background and text color at once when the view has no parent or the
 * SDK is older than Lollipop. Checked state is shown by fading the indicator's alpha, and
 * clickability is tracked in mIsClickable, which performClick and callOnClick check.
 */
package com.raltania.tablo.leanback.ui.widgets.segmented;

import android.util.TypedValue;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.ButtonAppearanceHelper;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.ui.rx.ExecutingStateView;
import com.raltania.tablo.ui.util.KeyEventUtil;

public class SegmentedButton extends LinearLayout implements Checkable, ButtonAppearanceHelper.Listener, ExecutingStateView {
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_segmented_button;
    private static final String TAG = "SegmentedButton";
    /**
     * Animation currently running from animateTo; it is cancelled before a new one starts so two
     * animators never drive the same properties at once.
     */
    private AnimatorSet mAnimatorSet;
    private float[] mBothRoundedCornerRadii;
    private Button mButton;
    private ButtonAppearanceHelper mButtonAppearanceHelper;
    private View mCheckedIndicator;
    /**
     * Background drawable for the latest target appearance; getRoundedBackgroundColor casts it, so
     * it must come from drawableForBackground.
     */
    private Drawable mDrawable;
    private float[] mLeftRoundedCornerRadii;
    private SegmentedButtonGroup.Option mOption;
    private float[] mRightRoundedCornerRadii;
    private boolean mChecked = false;
    /**
     * Segments keep square corners until the group assigns a config in setOptions.
     */
    private CornerConfig mCornerConfig = CornerConfig.NOT_ROUNDED;
    private boolean mIsClickable = true;

    /**
     * Which side gets rounded corners: the group gives LEFT to the first segment, RIGHT to the
     * last and BOTH to a lone segment.
     */
    enum CornerConfig {
        LEFT_ROUNDED,
        RIGHT_ROUNDED,
        BOTH_ROUNDED,
        NOT_ROUNDED
    }

    public SegmentedButton(Context context) {
        super(context);
        init(context, null);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SegmentedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SegmentedButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * mButton must be found before readValuesFromAttributes runs, because that method overwrites
     * the default alignment and text size set just above it.
     */
    private void init(Context context, AttributeSet attrs) {
        Resources res = context.getResources();
        View root = LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this, true);
        // The dimension is truncated to whole pixels, e.g. 8.6 becomes 8.
        int radius = (int) res.getDimension(R.dimen.common_button_corner_radius);
        // Corner radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the first and last pairs are nonzero here and only the left corners round.
        this.mLeftRoundedCornerRadii = new float[]{radius, radius, 0.0f, 0.0f, 0.0f, 0.0f, radius, radius};
        this.mBothRoundedCornerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        this.mRightRoundedCornerRadii = new float[]{0.0f, 0.0f, radius, radius, radius, radius, 0.0f, 0.0f};
        this.mButtonAppearanceHelper = new ButtonAppearanceHelper(context, this);
        this.mButton = root.findViewById(R.id.button);
        this.mButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        this.mButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.common_font_size_body));
        // attrs is null when the view is built in code, as onCreateViewForOption does, so the
        // defaults above stay.
        if (attrs != null) {
            readValuesFromAttributes(context, attrs);
        }
        this.mCheckedIndicator = root.findViewById(R.id.checkedIndicator);
        int padding_horizontal = (int) res.getDimension(com.raltania.tablo.ui.R.dimen.common_button_horizontal_padding);
        int padding_vertical = (int) res.getDimension(com.raltania.tablo.ui.R.dimen.common_button_vertical_padding);
        this.mButton.setPadding(padding_horizontal, padding_vertical, padding_horizontal, padding_vertical);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        // Below Lollipop no rounded background is installed here; the button keeps its layout
        // background until animateTo replaces it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mDrawable = drawableForBackground(this.mButtonAppearanceHelper.getUnfocusedBackgroundColor());
            this.mButton.setBackground(this.mDrawable);
        }
        this.mButtonAppearanceHelper.setEnabled(isEnabled());
        // Asks the helper for an appearance update, which comes back through animateTo to apply
        // the initial colors.
        this.mButtonAppearanceHelper.requestUpdate();
    }

    /**
     * Reads text alignment and size, defaulting to center and the body font size; any failure is
     * printed and swallowed so the defaults stay, and the TypedArray is recycled either way.
     */
    private void readValuesFromAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SegmentedButton, 0, 0);
        try {
            try {
                int textAlignment = ta.getInteger(R.styleable.SegmentedButton_android_textAlignment, View.TEXT_ALIGNMENT_CENTER);
                float textSize = ta.getDimension(R.styleable.SegmentedButton_android_textSize, context.getResources().getDimension(R.dimen.common_font_size_body));
                this.mButton.setTextAlignment(textAlignment);
                this.mButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            ta.recycle();
        }
    }

    /**
     * SegmentedBindStrategy uses this Option as the key for the click binding of this button.
     */
    public SegmentedButtonGroup.Option getOption() {
        return this.mOption;
    }

    public void setOption(SegmentedButtonGroup.Option option) {
        this.mOption = option;
    }

    public void setText(String text) {
        this.mButton.setText(text);
    }

    public CharSequence getText() {
        return this.mButton.getText();
    }

    public void setCornerConfig(CornerConfig config) {
        this.mCornerConfig = config;
        // The update makes the helper call animateTo, which rebuilds the background with the new
        // corners.
        this.mButtonAppearanceHelper.requestUpdate();
    }

    public void setChecked(boolean checked) {
        // Repeating the current state returns early so the indicator fade isn't restarted.
        if (checked == isChecked()) {
            return;
        }
        float toAlpha = checked ? 1.0f : 0.0f;
        this.mCheckedIndicator.animate().alpha(toAlpha).start();
        // The flag changes at once, so isChecked reports the new state while the fade is still
        // running.
        this.mChecked = checked;
    }

    public boolean isChecked() {
        return this.mChecked;
    }

    public void toggle() {
        setChecked(!isChecked());
    }

    @Override // android.view.View
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only click keys update the pressed look; the event still goes to the default handling
        // below.
        if (KeyEventUtil.isClick(keyCode)) {
            this.mButtonAppearanceHelper.onClickDown();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override // android.view.View
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEventUtil.isClick(keyCode)) {
            this.mButtonAppearanceHelper.onClickUp();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override // android.view.View
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        this.mButtonAppearanceHelper.onFocusChanged(gainFocus);
    }

    @Override // android.view.View
    public void setEnabled(boolean enabled) {
        // Clickability is kept in mIsClickable and the helper, not in View's enabled state.
        this.mIsClickable = enabled;
        this.mButtonAppearanceHelper.setEnabled(enabled);
    }

    @Override // com.raltania.tablo.ui.rx.ExecutingStateView
    public void setIsExecuting(boolean executing) {
        this.mButtonAppearanceHelper.setIsExecuting(executing);
    }

    @Override // android.view.View
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.mButtonAppearanceHelper.requestUpdate();
    }

    /**
     * Animation setter: every call builds a fresh drawable of that color with the current corners
     * and installs it on the button.
     */
    private void setRoundedBackgroundColor(int argb) {
        this.mDrawable = drawableForBackground(argb);
        this.mButton.setBackgroundDrawable(this.mDrawable);
    }

    private int getRoundedBackgroundColor() {
        // Starting color for the background animation in animateTo.
        return ((RoundedGradientDrawable) this.mDrawable).getHackedColor();
    }

    @Override // android.view.View
    public boolean performClick() {
        // When the segment is disabled, no click listener runs and false is returned.
        if (this.mIsClickable) {
            return super.performClick();
        }
        return false;
    }

    @Override // android.view.View
    public boolean callOnClick() {
        if (this.mIsClickable) {
            return super.callOnClick();
        }
        return false;
    }

    @Override // com.raltania.tablo.ui.common.ButtonAppearanceHelper.Listener
    public void animateTo(ButtonAppearanceHelper.Appearance appearance, long duration) {
        // The destination drawable is built first; both branches end with it as the background
        // target.
        Drawable newDrawable = drawableForBackground(appearance.getBackgroundColor());
        // The animated path needs Lollipop for ofArgb and elevation and a parent; otherwise colors
        // change instantly and elevation is left as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getParent() != null) {
            if (this.mAnimatorSet != null) {
                this.mAnimatorSet.cancel();
            }
            this.mAnimatorSet = new AnimatorSet();
            // Background color, text color and elevation animate together over the same duration,
            // each from its current value.
            AnimatorSet.Builder builder = this.mAnimatorSet.play(ObjectAnimator.ofArgb(this, "roundedBackgroundColor", getRoundedBackgroundColor(), appearance.getBackgroundColor()).setDuration(duration));
            builder.with(ObjectAnimator.ofArgb(this.mButton, "textColor", this.mButton.getCurrentTextColor(), appearance.getTextColor()).setDuration(duration));
            builder.with(ObjectAnimator.ofFloat(this, "elevation", getElevation(), appearance.getElevation()).setDuration(duration));
            this.mAnimatorSet.start();
            Drawable from = this.mDrawable;
            // mDrawable moves to the target before the fade so later reads and animations start
            // from the new color.
            this.mDrawable = newDrawable;
            // Cross-fades the old background into the new one over the same duration as the
            // animators.
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{from, newDrawable});
            td.setCrossFadeEnabled(true);
            this.mButton.setBackground(td);
            td.startTransition((int) duration);
            return;
        }
        this.mButton.setBackground(newDrawable);
        this.mButton.setTextColor(appearance.getTextColor());
    }

    private Drawable drawableForBackground(int color) {
        RoundedGradientDrawable drawable = new RoundedGradientDrawable();
        drawable.setColor(color);
        switch (this.mCornerConfig) {
            case LEFT_ROUNDED:
                drawable.setCornerRadii(this.mLeftRoundedCornerRadii);
                break;
            case RIGHT_ROUNDED:
                drawable.setCornerRadii(this.mRightRoundedCornerRadii);
                break;
            case BOTH_ROUNDED:
                drawable.setCornerRadii(this.mBothRoundedCornerRadii);
                break;
            // No radii are set, so the drawable keeps its default corners.
            case NOT_ROUNDED:
                break;
            default:
                throw new IllegalArgumentException("Unrecognized CornerConfig");
        }
        return drawable;
    }
}
