/*
 * A focusable settings row that shows a key text and a value text over a rounded background, and
 * fades that background between two colors when focus changes. Each focus change cancels any
 * running fade and starts a new one from the color currently on the drawable, so quick focus moves
 * continue from where the last fade stopped. Before API 21 the color is set at once. Detaching
 * from the window ends any fade, leaving its final color, and drops the animator.
 */
package com.raltania.tablo.leanback.ui.settings.sectionlist.rows;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.viewmodel.localization.Localizable;

/**
 * Implementation of a Key-Value label row, highlighting its background while focused.
 */

public final class KeyValueLabelRowView extends FrameLayout implements SectionRow {

    /**
     * SECOND_IN_MILLIS is 1000, so each fade lasts 1000 / 4 = 250 ms.
     */
    private static final long FOCUS_ANIMATION_DURATION_MILLIS = DateUtils.SECOND_IN_MILLIS / 4;
    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_settings_key_value_label_row;
    /**
     * Holds the last fade that was started; only cancelFocusAnimation sets it back to null, and a
     * fade that finishes on its own stays referenced.
     */
    @Nullable
    private ObjectAnimator mAnimator;
    private FrameLayout mRoot;
    private TextView mKeyLabel;
    private TextView mValueLabel;
    /**
     * Both fade targets are resolved once in init; the unfocused color is also the drawable's
     * starting color.
     */
    private int mFocusedBackgroundColor;
    private int mUnfocusedBackgroundColor;
    private String mHintMessage;

    public KeyValueLabelRowView(Context context) {
        super(context);
        init();
    }

    public KeyValueLabelRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeyValueLabelRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public KeyValueLabelRowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // We need to be focusable for the highlight
        setFocusable(true);
        // Focusable in touch mode too, so the row can take focus, and therefore show the
        // highlight, while the device is in touch mode.
        setFocusableInTouchMode(true);
        setClipChildren(false);
        setClipToPadding(false);

        // Inflation must come before the rootContainer, key_label and value_label lookups below,
        // which search this row's children.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        // SectionRow
        mHintMessage = "";

        mUnfocusedBackgroundColor = ContextCompat.getColor(getContext(), R.color.transparent);
        mFocusedBackgroundColor = ContextCompat.getColor(getContext(), R.color.tablo_button_background_disabled_focused);
        mRoot = findViewById(R.id.rootContainer);
        // setRoundedBackgroundColor and getRoundedBackgroundColor cast mRoot's background to
        // RoundedGradientDrawable, so this drawable must remain the background.
        RoundedGradientDrawable drawable = new RoundedGradientDrawable();
        drawable.setColor(mUnfocusedBackgroundColor);
        drawable.setCornerRadius(getResources().getDimension(R.dimen.common_button_corner_radius));
        mRoot.setBackground(drawable);

        mKeyLabel = findViewById(R.id.key_label);
        mValueLabel = findViewById(R.id.value_label);

        // Both labels start in the book font; setKeyLabelBold later changes only the key label.
        Typeface typeface = ResourcesCompat.getFont(getContext(), R.font.bentonsans_book);
        mKeyLabel.setTypeface(typeface);
        mValueLabel.setTypeface(typeface);
    }

    @Override
    protected void onFocusChanged(boolean isFocused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(isFocused, direction, previouslyFocusedRect);

        // Called after the superclass updates focus state, both when focus is gained and when it
        // is lost.
        startFocusAnimation(isFocused);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true makes cancelFocusAnimation call end instead of cancel, so the drawable
        // jumps to the fade's target color.
        cancelFocusAnimation(true);
    }

    /**
     * end applies the target color, while cancel leaves the color where the fade stopped. In both
     * cases the reference is cleared, so the next fade starts with a fresh animator.
     */
    private void cancelFocusAnimation(boolean isDestroying) {
        if (mAnimator != null) {
            if (isDestroying) {
                mAnimator.end();
            } else {
                mAnimator.cancel();
            }
            mAnimator = null;
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    private void startFocusAnimation(boolean isFocused) {
        // Canceling rather than ending keeps the in-between color on the drawable, and the next
        // line reads it as the new start. For example, losing focus halfway through a fade-in
        // starts the fade-out from that half-blended color.
        cancelFocusAnimation(false);

        final int colorStart;
        colorStart = getRoundedBackgroundColor();

        final int colorEnd;
        if (isFocused) {
            colorEnd = mFocusedBackgroundColor;
        } else {
            colorEnd = mUnfocusedBackgroundColor;
        }

        // ofArgb exists only from API 21; it interpolates each ARGB channel separately, which a
        // plain int animation would not do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // ObjectAnimator finds the public setRoundedBackgroundColor by reflection from the
            // property name; renaming that method silently stops the animation.
            mAnimator = ObjectAnimator.ofArgb(this, "roundedBackgroundColor", colorStart, colorEnd);
            mAnimator.setDuration(FOCUS_ANIMATION_DURATION_MILLIS);
            mAnimator.start();
        } else {
            // Without animation, the target color is applied immediately.
            setRoundedBackgroundColor(colorEnd);
        }
    }

    /**
     * This is public so ObjectAnimator can call it on every frame as the roundedBackgroundColor
     * setter. It assumes the background is still the drawable set in init.
     */
    public void setRoundedBackgroundColor(@ColorInt int color) {
        RoundedGradientDrawable roundedGradientDrawable = (RoundedGradientDrawable) mRoot.getBackground();
        roundedGradientDrawable.setColor(color);
    }

    private int getRoundedBackgroundColor() {
        RoundedGradientDrawable roundedGradientDrawable = (RoundedGradientDrawable) mRoot.getBackground();
        // The current color is read back from the drawable so a new fade starts from what is on
        // screen.
        return roundedGradientDrawable.getHackedColor();
    }

    /**
     * Only the key label's font changes; the value label keeps the book font set in init.
     */
    public void setKeyLabelBold(boolean bold) {
        int res;
        if (bold) {
            res = R.font.bentonsans_bold;
        } else {
            res = R.font.bentonsans_book;
        }
        Typeface typeface = ResourcesCompat.getFont(getContext(), res);
        mKeyLabel.setTypeface(typeface);
    }

    public void setKeyText(String text) {
        mKeyLabel.setText(text);
    }

    public void setValueText(String text) {
        mValueLabel.setText(text);
    }

    /**
     * The string is resolved once with this view's context; a null localizable throws when it is
     * dereferenced.
     */
    public void setValueText(Localizable localizable) {
        mValueLabel.setText(localizable.getLocalizedString(getContext()));
    }

    public void setHintMessage(String hintMessage) {
        mHintMessage = hintMessage;
    }

    // SectionRow interface

    @Override
    public String getHintMessage() {
        return mHintMessage;
    }
}
