/*
 * A single-line, checkable menu label with a leading icon that scales to 1.2 and shows its focused
 * icon while focused or checked. Clicks report the bound OptionData to one
 * OnOptionClickedListener. They are triggered three ways: focus resting on the view for 500 ms
 * while it is attached, a focus search to the right, or setChecked(true, true). The checked flag
 * adds state_checked to the drawable state, and only the OptionData is kept across instance-state
 * save and restore.
 */
package com.raltania.tablo.leanback.ui.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.raltania.common.CancellableRunnable;
import com.raltania.tablo.leanback.R;

import timber.log.Timber;

public final class MenuOptionView extends AppCompatTextView implements Checkable {

    private static final float FOCUS_ANIMATION_SCALE = 1.2f;
    private static final long FOCUS_ANIMATION_DURATION = 150L;
    /**
     * Milliseconds between gaining focus and the deferred click.
     */
    private static final long DEFERRED_CLICK_INTERVAL = 500L;

    /**
     * Merged into the drawable state while checked, so state-list drawables and colors can style
     * the checked row.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean mChecked;
    private @Nullable MenuOptionView.OnOptionClickedListener mOnOptionClickedListener;

    private @Nullable OptionData mOptionData;
    /**
     * The most recently posted deferred click; each new post replaces it after the previous one is
     * cancelled.
     */
    private CancellableRunnable mDelayedClick;
    private int mDisabledColor;

    public MenuOptionView(Context context) {
        super(context);
        init();
    }

    public MenuOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuOptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER_VERTICAL);
        setLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.main_menu_option_label_text_size_normal));
        setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.main_menu_item_icon_right_margin));
        setTypeface(ResourcesCompat.getFont(getContext(), R.font.common_body_font));
        setFocusable(true);
        setClickable(true);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A view without data or without a listener swallows the click.
                if (mOnOptionClickedListener != null && mOptionData != null) {
                    mOnOptionClickedListener.onOptionClicked(mOptionData);
                }
            }
        });

        // Used both as the text color and as the icon tint of disabled options.
        mDisabledColor = ContextCompat.getColor(getContext(), R.color.tablo_button_text_disabled_focused);
    }

    public void setOnOptionClickedListener(@Nullable OnOptionClickedListener onOptionClickedListener) {
        mOnOptionClickedListener = onOptionClickedListener;
    }

    public void setOptionData(@NonNull OptionData optionData) {
        mOptionData = optionData;
        setText(optionData.getLabel());
        // Picks the icon for the current focused-or-checked state, so a rebound view shows the
        // right icon at once; text is white when enabled, the disabled color otherwise.
        setIconForFocusState(hasFocus() || isChecked());

        if (optionData.isEnabled()) {
            setTextColor(Color.WHITE);
        } else {
            setTextColor(mDisabledColor);
        }
    }

    public @Nullable OptionData getOptionData() {
        return mOptionData;
    }

    private void setIconForFocusState(boolean focused) {
        if (mOptionData == null) {
            return;
        }

        final int iconId = focused ? mOptionData.getFocusedIconId() : mOptionData.getNormalIconId();
        final Drawable drawable = ContextCompat.getDrawable(getContext(), iconId);

        // Enabled icons have any color filter removed; disabled icons are multiplied by the
        // disabled color, darkening them toward that tint.
        if (mOptionData.isEnabled()) {
            drawable.setColorFilter(null);
        } else {
            drawable.setColorFilter(mDisabledColor, PorterDuff.Mode.MULTIPLY);
        }
        setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * performClick also plays the click sound and sends the accessibility click event before
     * calling the listener; callOnClick calls the listener alone.
     */
    private void click(boolean useImplicitClick) {
        if (useImplicitClick) {
            performClick();
        } else {
            callOnClick();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateFocusAppearance();
    }

    private void updateFocusAppearance() {
        // Animates only while attached; a detached view, such as one still being bound, gets its
        // final scale at once.
        if (ViewCompat.isAttachedToWindow(this)) {
            updateFocusAppearanceAnimated();
        } else {
            updateFocusAppearanceImmediate();
        }

        // Runs after either scale path, so the icon follows the same focused-or-checked rule as
        // the scale.
        setIconForFocusState(hasFocus() || isChecked());
    }

    private void updateFocusAppearanceImmediate() {
        final boolean focused = hasFocus() || isChecked();
        if (focused) {
            setScaleX(FOCUS_ANIMATION_SCALE);
            setScaleY(FOCUS_ANIMATION_SCALE);
        } else {
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    private void updateFocusAppearanceAnimated() {
        // Checked counts as focused, so a checked row stays enlarged after focus leaves it:
        // checked and unfocused gives 1.2, unchecked and unfocused gives 1.0.
        final boolean focused = hasFocus() || isChecked();
        if (focused) {
            animate()
                    .scaleX(FOCUS_ANIMATION_SCALE)
                    .scaleY(FOCUS_ANIMATION_SCALE)
                    .setDuration(FOCUS_ANIMATION_DURATION)
                    .start();
        } else {
            animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(FOCUS_ANIMATION_DURATION)
                    .start();
        }
    }

    private void startDelayedClick(long delayMillis) {
        // The posted runnable uses click(false), the listener-only path, and runs on this view's
        // message queue after delayMillis.
        postDelayed(mDelayedClick = new CancellableRunnable() {
            @Override
            protected void onRun() {
                click(false);
            }
        }, delayMillis);
    }

    /**
     * Calls cancel() on the stored runnable, if any, then drops the reference.
     */
    private void cancelDelayedClick() {
        if (mDelayedClick != null) {
            mDelayedClick.cancel();
        }
        mDelayedClick = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Click the option once focus has rested on it for a short interval.
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Cancelling before posting means focus that leaves and returns within 500 ms
                // restarts the interval instead of queuing a second click.
                if (hasFocus) {
                    cancelDelayedClick();
                    startDelayedClick(DEFERRED_CLICK_INTERVAL);
                } else {
                    cancelDelayedClick();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the listener and cancelling the runnable keeps a deferred click from running on
        // a view that has left the window.
        setOnFocusChangeListener(null);
        cancelDelayedClick();
    }

    @Override
    public View focusSearch(int direction) {
        // Pressing right clicks at once through performClick and cancels the pending deferred
        // click, so the option fires once; the normal focus search then continues.
        if (direction == FOCUS_RIGHT) {
            cancelDelayedClick();
            click(true);
        }

        return super.focusSearch(direction);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for state_checked, which mergeDrawableStates writes into.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // An unchanged value returns early, skipping the drawable-state refresh and the scale
        // update.
        if (checked == mChecked) {
            return;
        }

        mChecked = checked;
        refreshDrawableState();
        updateFocusAppearance();
    }

    /**
     * The click fires whenever the view ends up checked and fireClick is true, even if it was
     * already checked; unchecking never clicks. The pending deferred click is cancelled first so
     * the option is not clicked again 500 ms later.
     */
    public void setChecked(boolean checked, boolean fireClick) {
        setChecked(checked);
        if (isChecked() && fireClick) {
            cancelDelayedClick();
            click(false);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        MenuOptionView.SavedState savedState = new MenuOptionView.SavedState(superState);
        // Only the option data is saved; the checked flag is not.
        savedState.setOptionData(mOptionData);
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Timber.d("onRestoreInstanceState() called with: state = [" + state + "]");
        // States not created by this class are handed to the superclass unchanged.
        if (!(state instanceof MenuOptionView.SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        MenuOptionView.SavedState savedState = (MenuOptionView.SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Restores the option that later clicks will report.
        mOptionData = savedState.getOptionData();
        Timber.d("onRestoreInstanceState() option data restore: " + (mOptionData != null ? mOptionData.getLabel() : null));
    }

    public interface OnOptionClickedListener {
        void onOptionClicked(OptionData option);
    }

    public static class SavedState extends BaseSavedState {

        private OptionData mOptionData;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public OptionData getOptionData() {
            return mOptionData;
        }

        public void setOptionData(OptionData optionData) {
            mOptionData = optionData;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The option is read back in the Parcel constructor using OptionData's class loader.
            out.writeParcelable(mOptionData, 0);
        }

        public static final Creator<MenuOptionView.SavedState> CREATOR = new Creator<MenuOptionView.SavedState>() {
            @Override
            public MenuOptionView.SavedState createFromParcel(Parcel in) {
                return new MenuOptionView.SavedState(in);
            }

            @Override
            public MenuOptionView.SavedState[] newArray(int size) {
                return new MenuOptionView.SavedState[size];
            }
        };

        /**
         * Reads in the order writeToParcel wrote: superclass state first, then the option.
         */
        private SavedState(Parcel in) {
            super(in);
            mOptionData = in.readParcelable(OptionData.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
