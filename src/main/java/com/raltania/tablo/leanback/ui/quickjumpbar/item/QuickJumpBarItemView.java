/*
 * A focusable letter cell for the quick jump bar that shows one uppercased letter on a rounded
 * background and restyles itself from three view flags: focus, enabled and activated. Every
 * constructor runs init, which inflates the row layout, caches the colours and installs the
 * rounded drawable before the first updateAppearance call. The view holder calls bindViewData and
 * unbindViewData, which set the enabled flag and snap the look without animation. Focus and
 * activation changes go through updateAppearance with a 250 ms scale and colour fade. Each new
 * fade cancels the one kept in mAnimatorSet, so only one fade writes colours at a time.
 */
package com.raltania.tablo.leanback.ui.quickjumpbar.item;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.viewmodel.quickjumpbar.QuickJumpBarItemViewData;

/**
 * This will be our row cell item view for the quick jump bar.
 */
public final class QuickJumpBarItemView extends FrameLayout {

    /**
     * Length of the scale and colour transitions when a change is animated; unanimated updates use
     * zero instead.
     */
    private static final long FOCUS_ANIMATION_DURATION_MILLIS = 250;
    private static final float FOCUS_SCALE_NORMAL = 1.0f;
    /**
     * Scale applied to the root container when the cell is focused or activated, so the letter
     * grows by 30%.
     */
    private static final float FOCUS_SCALE_ZOOM = 1.3f;
    private static final int LAYOUT_RESOURCE_ID
            = R.layout.leanback_view_quick_jump_bar_row;

    private TextView mSectionLabel;

    private FrameLayout mRoot;

    private int mLabelTextUnfocusedColor;
    private int mLabelTextFocusedColor;
    private int mLabelTextDisabledColor;
    private int mLabelTextDisabledFocusedColor;
    /**
     * Transparent, so a cell that is neither focused nor activated shows no background.
     */
    private int mRowBackgroundUnfocusedColor;
    private int mRowBackgroundFocusedColor;
    /**
     * Background shown when the cell is activated but not focused.
     */
    private int mRowBackgroundSelectedColor;
    private int mRowBackgroundDisabledFocusedColor;

    /**
     * The colour fade currently running, or null when none has been started or the last one was
     * stopped.
     */
    private AnimatorSet mAnimatorSet;

    public QuickJumpBarItemView(Context context) {
        super(context);
        init(context);
    }

    public QuickJumpBarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuickJumpBarItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public QuickJumpBarItemView(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Must finish before any appearance update, because updateAppearance dereferences mRoot,
     * mSectionLabel and the colour fields filled in here.
     */
    private void init(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(LAYOUT_RESOURCE_ID, this);

        final Resources resources = getResources();

        mLabelTextUnfocusedColor
                = ContextCompat.getColor(context, R.color.tablo_button_text_normal);
        mLabelTextFocusedColor
                = ContextCompat.getColor(context, R.color.tablo_button_text_focused);
        mLabelTextDisabledColor
                = ContextCompat.getColor(context, R.color.tablo_button_text_disabled);
        mLabelTextDisabledFocusedColor = ContextCompat.getColor(context,
                R.color.tablo_button_text_disabled_focused);
        mRowBackgroundFocusedColor
                = ContextCompat.getColor(context, R.color.tablo_button_background_focused);
        mRowBackgroundUnfocusedColor = ContextCompat.getColor(context, R.color.transparent);
        mRowBackgroundSelectedColor
                = ContextCompat.getColor(context, R.color.tablo_button_background_normal);
        mRowBackgroundDisabledFocusedColor = ContextCompat.getColor(context,
                R.color.tablo_button_background_disabled_focused);

        mRoot = findViewById(R.id.root_container);

        // The background must stay a RoundedGradientDrawable, since the colour getter and setter
        // below cast mRoot's background to that type.
        final RoundedGradientDrawable roundedBackgroundDrawable = new RoundedGradientDrawable();
        roundedBackgroundDrawable.setColor(mRowBackgroundUnfocusedColor);
        roundedBackgroundDrawable.setCornerRadius(resources.getDimension(
                R.dimen.common_button_corner_radius));
        mRoot.setBackground(roundedBackgroundDrawable);

        mSectionLabel = findViewById(R.id.section_label);

        setFocusable(true);
        setFocusableInTouchMode(true);

        // A new cell starts disabled and not activated until data is bound. The setActivated call
        // here already starts an animated update. The unanimated call below then supersedes it by
        // cancelling that fade and restarting the scale with zero duration.
        setEnabled(false);
        setActivated(false);

        updateAppearance(false);
    }

    /**
     * Enabled means the letter has a section to jump to, so a letter with no section stays
     * disabled and takes the disabled colours. The unanimated update keeps a recycled cell from
     * fading in from its previous letter's look.
     */
    public void bindViewData(QuickJumpBarItemViewData viewData) {
        mSectionLabel.setText(viewData.getLetter().toUpperCase());
        setEnabled(viewData.getLetterSection().isPresent());
        updateAppearance(false);
    }

    public void unbindViewData() {
        resetAppearance();
    }

    /**
     * Overridden so every activation change restyles the cell with animation, through the same
     * path as focus changes.
     */
    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        updateAppearance();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateAppearance();
    }

    @TargetApi(21)
    private void startBackgroundAnimation(long duration, @ColorInt int backgroundColor,
                                          @ColorInt int textColor) {
        // ObjectAnimator.ofArgb exists only from API 21, so older devices jump straight to the
        // target colours with no fade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Cancelling first keeps an earlier fade from continuing to write colours alongside
            // the new one.
            stopBackgroundAnimation();

            mAnimatorSet = new AnimatorSet();
            // The "roundedBackgroundColor" property is resolved by reflection against the public
            // setRoundedBackgroundColor, and the fade starts from the current colour so an
            // interrupted fade continues smoothly.
            final Animator animatorBackgroundFill = ObjectAnimator.ofArgb(this,
                    "roundedBackgroundColor", getRoundedBackgroundColor(), backgroundColor);
            final Animator animatorTextFill = ObjectAnimator.ofArgb(mSectionLabel,
                    "textColor", getTextColor(), textColor);

            // Background and text fade together over the same duration.
            mAnimatorSet.play(animatorBackgroundFill).with(animatorTextFill);
            mAnimatorSet.setDuration(duration);
            mAnimatorSet.start();
        } else {
            setRoundedBackgroundColor(backgroundColor);
            setTextColor(textColor);
        }
    }

    private void stopBackgroundAnimation() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    private void updateAppearance() {
        updateAppearance(true);
    }

    /**
     * Chooses colours from the flags. When focused, an enabled cell gets the focused pair and a
     * disabled cell the disabled-focused pair. When unfocused, the background follows activation
     * (selected colour or transparent) while the text follows enabled. For example, a focused cell
     * whose letter has no section gets the disabled-focused background and text and still scales
     * to 1.3.
     */
    private void updateAppearance(boolean animated) {
        @ColorInt int backgroundColor;
        @ColorInt int textColor;
        if (hasFocus()) {
            backgroundColor = focusedBackgroundColorForState(isEnabled());
            textColor = focusedTextColorForState(isEnabled());
        } else {
            backgroundColor = unfocusedBackgroundColorForState(isActivated());
            textColor = unfocusedTextColorForState(isEnabled());
        }

        final float zoomFactor = isActivated() || hasFocus()
                ? FOCUS_SCALE_ZOOM : FOCUS_SCALE_NORMAL;

        // With a zero duration the scale and colours still go through the animators, so the new
        // values land at once and any earlier fade is cancelled.
        final long duration = animated ? FOCUS_ANIMATION_DURATION_MILLIS : 0;

        mRoot.animate()
                .scaleX(zoomFactor)
                .scaleY(zoomFactor)
                .setDuration(duration)
                .start();

        startBackgroundAnimation(duration, backgroundColor, textColor);
    }

    /**
     * Returns a cell to its unbound state: no fade running, disabled, not activated and normal
     * scale. It shows unfocused colours unless it still has focus, in which case it shows the
     * disabled-focused pair.
     */
    private void resetAppearance() {
        stopBackgroundAnimation();
        setEnabled(false);
        setActivated(false);
        updateAppearance(false);
    }

    @ColorInt
    private int unfocusedTextColorForState(boolean enabled) {
        return enabled ? mLabelTextUnfocusedColor : mLabelTextDisabledColor;
    }

    @ColorInt
    private int focusedTextColorForState(boolean enabled) {
        return enabled ? mLabelTextFocusedColor : mLabelTextDisabledFocusedColor;
    }

    @ColorInt
    private int focusedBackgroundColorForState(boolean enabled) {
        return enabled ? mRowBackgroundFocusedColor : mRowBackgroundDisabledFocusedColor;
    }

    /**
     * Called with the activated flag: true gives the selected colour, false the transparent one.
     */
    @ColorInt
    private int unfocusedBackgroundColorForState(boolean enabled) {
        return enabled ? mRowBackgroundSelectedColor : mRowBackgroundUnfocusedColor;
    }

    /**
     * Also the direct setter used below API 21. The cast fails if mRoot's background is ever
     * replaced with another drawable type.
     */
    public void setRoundedBackgroundColor(@ColorInt int backgroundColor) {
        ((RoundedGradientDrawable) mRoot.getBackground()).setColor(backgroundColor);
    }

    @ColorInt
    private int getRoundedBackgroundColor() {
        return ((RoundedGradientDrawable) mRoot.getBackground()).getHackedColor();
    }

    @ColorInt
    private int getTextColor() {
        // Start value of the text fade, taken from whatever colour the label currently shows.
        return mSectionLabel.getCurrentTextColor();
    }

    private void setTextColor(@ColorInt int textColor) {
        mSectionLabel.setTextColor(textColor);
    }

}
