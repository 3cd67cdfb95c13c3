/*
 * Turns a button's focused, pressed, enabled and executing flags into one Appearance of text
 * color, background color and elevation, and asks the listener to animate to it. Each setter or
 * event method stores its flag and calls updateAppearance with a duration that suits the change;
 * updateAppearance picks the values and applyAppearance calls the listener only when the result
 * differs from the last one sent. The palette is read once in the constructor, either from color
 * and dimension resources or from fixed ARGB strings and dp sizes when light colors are requested.
 * The listener is held through a WeakReference, so this helper does not keep it reachable.
 */
package com.raltania.tablo.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.raltania.common.utils.HashUtil;
import com.raltania.tablo.ui.R;
import com.raltania.tablo.ui.rx.ExecutingStateView;
import com.raltania.tablo.ui.util.UiUtils;

import java.lang.ref.WeakReference;

public class ButtonAppearanceHelper implements ExecutingStateView {

    /**
     * Used for focus changes and for refreshes or enable changes while not pressed.
     */
    private static final long ANIMATION_DURATION = 250L;
    /**
     * Shorter duration used when a press ends, when executing changes, and for refreshes or enable
     * changes while pressed.
     */
    private static final long RELEASED_ANIMATION_DURATION = 50L;
    private static final long CLICKED_ANIMATION_DURATION = 50L;

    private final WeakReference<Listener> mListener;
    private boolean mIsFocused;
    private boolean mIsPressed;
    /**
     * Buttons start enabled; the other flags start false.
     */
    private boolean mIsEnabled = true;
    private boolean mIsExecuting;
    private int mDisabledBackgroundColor;
    private int mDisabledFocusedBackgroundColor;
    private int mFocusedBackgroundColor;
    private int mPressedBackgroundColor;
    private int mUnfocusedBackgroundColor;
    private int mFocusedTextColor;
    private int mPressedTextColor;
    private int mUnfocusedTextColor;
    private int mDisabledTextColor;
    private int mDisabledFocusedTextColor;
    private float mFocusedElevation;
    private float mUnfocusedElevation;
    /**
     * Last appearance sent to the listener, or null before the first update.
     */
    private Appearance mAppearance;

    public ButtonAppearanceHelper(Context context, Listener listener, boolean useLightColors) {
        Resources resources = context.getResources();
        // False, the default from the two-argument constructor, reads the palette from resources.
        if (!useLightColors) {
            mDisabledBackgroundColor = ContextCompat.getColor(context, R.color.tablo_button_background_disabled);
            mDisabledFocusedBackgroundColor = ContextCompat.getColor(context, R.color.tablo_button_background_disabled_focused);
            mFocusedBackgroundColor = ContextCompat.getColor(context, R.color.tablo_button_background_focused);
            mPressedBackgroundColor = ContextCompat.getColor(context, R.color.tablo_button_background_pressed);
            mUnfocusedBackgroundColor = ContextCompat.getColor(context, R.color.tablo_button_background_normal);
            mFocusedTextColor = ContextCompat.getColor(context, R.color.tablo_button_text_focused);
            mPressedTextColor = ContextCompat.getColor(context, R.color.tablo_button_text_pressed);
            mUnfocusedTextColor = ContextCompat.getColor(context, R.color.tablo_button_text_normal);
            mDisabledTextColor = ContextCompat.getColor(context, R.color.tablo_button_text_disabled);
            mDisabledFocusedTextColor = ContextCompat.getColor(context, R.color.tablo_button_text_disabled_focused);
            // Resources.getDimension already returns pixels.
            mFocusedElevation = resources.getDimension(R.dimen.common_focused_elevation_delta);
            mUnfocusedElevation = resources.getDimension(R.dimen.common_elevation_delta);
        } else {
            // Strings are in #AARRGGBB form, so the first two hex digits are alpha.
            mDisabledBackgroundColor = Color.parseColor("#08AAAAAA");
            mDisabledFocusedBackgroundColor = Color.parseColor("#80AAAAAA");
            mFocusedBackgroundColor = Color.parseColor("#FFECECEC");
            mPressedBackgroundColor = Color.parseColor("#FFCCCCCC");
            mUnfocusedBackgroundColor = Color.parseColor("#0FFFFFFF");
            mFocusedTextColor = Color.parseColor("#FF292929");
            mPressedTextColor = Color.parseColor("#FF1C1C1C");
            mUnfocusedTextColor = Color.parseColor("#FFECECEC");
            mDisabledTextColor = Color.parseColor("#33ECECEC");
            mDisabledFocusedTextColor = Color.parseColor("#54ECECEC");
            mFocusedElevation = UiUtils.convertDpToPixel(context, 6);
            mUnfocusedElevation = UiUtils.convertDpToPixel(context, 3);
        }

        mListener = new WeakReference<>(listener);
    }

    public ButtonAppearanceHelper(Context context, Listener listener) {
        this(context, listener, false);
    }

    public boolean isFocused() {
        return mIsFocused;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public boolean isPressed() {
        return mIsPressed;
    }

    public boolean isExecuting() {
        return mIsExecuting;
    }

    private void updateAppearance(long duration) {
        float elevation;

        int textColor;
        int backgroundColor;
        // Elevation follows focus alone in every branch, and pressed only matters when enabled and
        // focused. Example: enabled, unfocused and pressed gives the unfocused colors.
        if (mIsEnabled) {
            if (mIsFocused) {
                elevation = mFocusedElevation;
                if (mIsPressed) {
                    backgroundColor = mPressedBackgroundColor;
                    textColor = mPressedTextColor;
                } else {
                    backgroundColor = mFocusedBackgroundColor;
                    textColor = mFocusedTextColor;
                }
            } else {
                elevation = mUnfocusedElevation;
                backgroundColor = mUnfocusedBackgroundColor;
                textColor = mUnfocusedTextColor;
            }
        } else {
            // While disabled, executing swaps in the enabled colors for the current focus, so the
            // button is drawn with the enabled look instead of the disabled one.
            if (mIsFocused) {
                elevation = mFocusedElevation;
                if (mIsExecuting) {
                    backgroundColor = mFocusedBackgroundColor;
                    textColor = mFocusedTextColor;
                } else {
                    backgroundColor = mDisabledFocusedBackgroundColor;
                    textColor = mDisabledFocusedTextColor;
                }
            } else {
                elevation = mUnfocusedElevation;
                if (mIsExecuting) {
                    backgroundColor = mUnfocusedBackgroundColor;
                    textColor = mUnfocusedTextColor;
                } else {
                    backgroundColor = mDisabledBackgroundColor;
                    textColor = mDisabledTextColor;
                }
            }
        }

        applyAppearance(textColor, backgroundColor, elevation, duration);
    }

    private void applyAppearance(int textColor, int backgroundColor, float elevation, long duration) {
        Appearance newAppearance = new Appearance(textColor, backgroundColor, elevation);
        // A null mAppearance never equals the new value, so the first update always reaches the
        // listener; later identical results are dropped and no animation restarts.
        if (!newAppearance.equals(mAppearance)) {
            mAppearance = newAppearance;
            mListener.get().animateTo(mAppearance, duration);
        }
    }

    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
        // Uses the short release duration while pressed, otherwise the standard one; requestUpdate
        // chooses the same way.
        updateAppearance(mIsPressed ? RELEASED_ANIMATION_DURATION : ANIMATION_DURATION);
    }

    public void onFocusChanged(boolean focused) {
        mIsFocused = focused;
        updateAppearance(ANIMATION_DURATION);
    }

    @Override
    public void setIsExecuting(boolean isExecuting) {
        mIsExecuting = isExecuting;
        updateAppearance(RELEASED_ANIMATION_DURATION);
    }

    /**
     * Pressing has its own short duration, but the flag only changes the look while enabled and
     * focused.
     */
    public void onClickDown() {
        mIsPressed = true;
        updateAppearance(CLICKED_ANIMATION_DURATION);
    }

    public void onClickUp() {
        mIsPressed = false;
        updateAppearance(RELEASED_ANIMATION_DURATION);
    }

    public void requestUpdate() {
        requestUpdate(false);
    }

    /**
     * Passing true clears the remembered appearance so the listener is called even if nothing
     * changed.
     */
    public void requestUpdate(boolean invalidateCache) {
        if (invalidateCache) {
            mAppearance = null;
        }

        updateAppearance(mIsPressed ? RELEASED_ANIMATION_DURATION : ANIMATION_DURATION);
    }

    public interface Listener {
        void animateTo(Appearance appearance, long duration);
    }

    /**
     * Value object compared field by field so applyAppearance can skip unchanged results.
     */
    public static class Appearance {
        private final int mTextColor;
        private final int mBackgroundColor;
        private final float mElevation;

        public Appearance(int textColor, int backgroundColor, float elevation) {
            mTextColor = textColor;
            mBackgroundColor = backgroundColor;
            mElevation = elevation;
        }

        public int getTextColor() {
            return mTextColor;
        }

        public int getBackgroundColor() {
            return mBackgroundColor;
        }

        public float getElevation() {
            return mElevation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Appearance that = (Appearance) o;

            if (mTextColor != that.mTextColor) return false;
            if (mBackgroundColor != that.mBackgroundColor) return false;
            // Float.compare treats NaN as equal to itself and separates +0.0f from -0.0f, unlike
            // ==.
            return Float.compare(that.mElevation, mElevation) == 0;

        }

        @Override
        public int hashCode() {
            // -0.0f != +0.0f is false, so both zeros hash to 0 even though equals separates them;
            // equal objects still get equal hashes, since floatToIntBits maps every NaN to one
            // value.
            return HashUtil.combine(
                    mTextColor,
                    mBackgroundColor,
                    mElevation != +0.0f ? Float.floatToIntBits(mElevation) : 0
            );
        }
    }

    public int getFocusedBackgroundColor() {
        return mFocusedBackgroundColor;
    }

    public int getUnfocusedBackgroundColor() {
        return mUnfocusedBackgroundColor;
    }

    public int getDisabledBackgroundColor() {
        return mDisabledBackgroundColor;
    }

    public int getDisabledFocusedBackgroundColor() {
        return mDisabledFocusedBackgroundColor;
    }

    public int getPressedBackgroundColor() {
        return mPressedBackgroundColor;
    }

    public int getDisabledTextColor() {
        return mDisabledTextColor;
    }

    /**
     * Only stores the color; nothing is redrawn until another state change or requestUpdate.
     */
    public void setDisabledTextColor(int disabledTextColor) {
        mDisabledTextColor = disabledTextColor;
    }

    public int getFocusedTextColor() {
        return mFocusedTextColor;
    }

    public int getUnfocusedTextColor() {
        return mUnfocusedTextColor;
    }

    public float getFocusedElevation() {
        return mFocusedElevation;
    }

    public float getUnfocusedElevation() {
        return mUnfocusedElevation;
    }

    /**
     * Null until the first state change or requestUpdate.
     */
    public Appearance getCurrentAppearance() {
        return mAppearance;
    }
}
