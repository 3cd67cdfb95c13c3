/*
 * Shows a focusable, rounded bar that sums up a show's recording options (record rule, channel,
 * keep, start and end offset) and animates its colors and elevation as focus, press and executing
 * state change. updateView writes localized values from ShowOptionsViewData into the five item
 * views. It hides the channel, keep, start and end items whose value equals that option's default
 * string. On a focus change, the view stores target text, label and icon colors in fields and then
 * notifies ButtonAppearanceHelper, which was built with this view as its Listener. Its animateTo
 * callback animates from the colors now shown toward those targets and toward the appearance's
 * background color and elevation.
 */
package com.raltania.tablo.leanback.ui.common.options.show;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.raltania.tablo.leanback.R;
import com.raltania.tablo.ui.common.ButtonAppearanceHelper;
import com.raltania.tablo.ui.common.RoundedGradientDrawable;
import com.raltania.tablo.ui.rx.ExecutingStateView;
import com.raltania.tablo.ui.util.KeyEventUtil;
import com.raltania.tablo.ui.util.UiUtils;
import com.raltania.tablo.ui.util.ViewUtil;
import com.raltania.tablo.viewmodel.common.options.show.ShowOptionsViewData;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.io.Serializable;

public class ShowOptionsBarView extends RelativeLayout implements ExecutingStateView, ButtonAppearanceHelper.Listener {

    private static final int LAYOUT_RESOURCE_ID = R.layout.show_options_bar_view;

    private ButtonAppearanceHelper mButtonAppearanceHelper;

    private ShowOptionsBarItemView mRecordOption;
    private ShowOptionsBarItemView mChannelOption;
    private ShowOptionsBarItemView mKeepOption;
    private ShowOptionsBarItemView mStartOption;
    private ShowOptionsBarItemView mEndOption;
    private TextView mOptionText;

    /**
     * Each group of three fields holds an unfocused color, a focused color and the current target
     * that animateTo animates toward. The target is swapped in onFocusChanged, while the color
     * actually on screen lives in the child views.
     */
    private int mIconUnfocusedColor;
    private int mIconFocusedColor;
    private int mIconColor;

    private int mTitleTextUnfocusedColor;
    private int mTitleTextFocusedColor;
    private int mTitleTextColor;

    private int mValueTextUnfocusedColor;
    private int mValueTextFocusedColor;
    private int mValueTextColor;

    private int mOptionLabelUnfocusedColor;
    private int mOptionLabelFocusedColor;
    private int mOptionsLabelColor;

    /**
     * Mirrors the flag passed to setEnabled; it starts true, so clicks work even before setEnabled
     * runs.
     */
    private boolean mIsClickable = true;

    /**
     * The set started by the latest animated animateTo call, kept so the next call can cancel it;
     * it stays null until the first such call.
     */
    private AnimatorSet mAnimatorSet;

    private void init() {
        // The bar's layout is inflated into this view first, so the findViewById calls below
        // resolve against its children.
        inflate(getContext(), LAYOUT_RESOURCE_ID, this);

        Resources r = getResources();

        // The helper must exist before setEnabled(true) at the end of init, because the setEnabled
        // override forwards to it.
        mButtonAppearanceHelper = new ButtonAppearanceHelper(getContext(), this);

        mTitleTextUnfocusedColor = ContextCompat.getColor(getContext(), R.color.show_options_bar_item_title_color_unfocused);
        mTitleTextFocusedColor = ContextCompat.getColor(getContext(), R.color.show_options_bar_item_title_color_focused);
        mValueTextUnfocusedColor = ContextCompat.getColor(getContext(), R.color.show_options_bar_item_value_color_unfocused);
        mValueTextFocusedColor = ContextCompat.getColor(getContext(), R.color.show_options_bar_item_value_color_focused);
        mOptionLabelUnfocusedColor = ContextCompat.getColor(getContext(), R.color.show_options_bar_options_label_color_unfocused);
        mOptionLabelFocusedColor = ContextCompat.getColor(getContext(), R.color.show_options_bar_options_label_color_focused);
        mIconUnfocusedColor = ContextCompat.getColor(getContext(), R.color.show_options_bar_item_icon_color_unfocused);
        mIconFocusedColor = ContextCompat.getColor(getContext(), R.color.show_options_bar_item_icon_color_focused);

        // The bar's margins are applied as padding, and clipToPadding is turned off so children
        // may draw into that padded area.
        int horizontalMargin = (int) r.getDimension(R.dimen.show_options_bar_margin_horizontal);
        int verticalMargin = (int) r.getDimension(R.dimen.show_options_bar_margin_vertical);
        setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        setClipToPadding(false);

        mRecordOption = findViewById(R.id.record_option);
        mChannelOption = findViewById(R.id.channel_option);
        mKeepOption = findViewById(R.id.keep_option);
        mStartOption = findViewById(R.id.start_option);
        mEndOption = findViewById(R.id.end_option);
        mOptionText = findViewById(R.id.options_label);

        mRecordOption.setName(R.string.common_record);
        mChannelOption.setName(R.string.recording_options_button_channel_text);
        mKeepOption.setName(R.string.recording_options_button_keep_text);
        mStartOption.setName(R.string.recording_options_button_start_text);
        mEndOption.setName(R.string.recording_options_button_stop_text);

        // The view starts without focus, so both the targets and the applied colors begin at their
        // unfocused values, and the first focus animation starts from them.
        mTitleTextColor = mTitleTextUnfocusedColor;
        setTitleTextColor(mTitleTextColor);

        mValueTextColor = mValueTextUnfocusedColor;
        setValueTextColor(mValueTextColor);

        mOptionsLabelColor = mOptionLabelUnfocusedColor;
        mOptionText.setTextColor(mOptionsLabelColor);

        // Only the target icon color is set here; updateUnfocusedImages swaps in the normal
        // drawables and applies no color filter.
        mIconColor = mIconUnfocusedColor;
        updateUnfocusedImages();

        // The background must stay a RoundedGradientDrawable, since setRoundedBackgroundColor and
        // getRoundedBackgroundColor cast getBackground() to that type.
        RoundedGradientDrawable roundedBackground = new RoundedGradientDrawable();
        roundedBackground.setColor(mButtonAppearanceHelper.getUnfocusedBackgroundColor());
        roundedBackground.setCornerRadius(r.getDimension(R.dimen.common_button_corner_radius));
        setBackground(roundedBackground);

        // setEnabled(true) goes through the override below, which enables clicks and the helper's
        // enabled appearance.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setEnabled(true);
    }

    /**
     * Items with default values are hidden first, and then all five values are written, including
     * those of hidden items, so an item shows a current value when it becomes visible again. Every
     * getter on viewData is dereferenced, so none of them may return null.
     */
    public void updateView(ShowOptionsViewData viewData) {
        hideOptionsWithDefaultValues(viewData);

        String recordValue = viewData.getShowScheduleRule().getLocalizedString(getContext());
        mRecordOption.setValue(recordValue);
        String channelValue = viewData.getChannelLimit().getLocalizedString(getContext());
        mChannelOption.setValue(channelValue);
        String keepValue = viewData.getKeepConfig().getLocalizedString(getContext());
        mKeepOption.setValue(keepValue);
        String startValue = viewData.getStartOffset().getLocalizedString(getContext());
        mStartOption.setValue(startValue);
        String endValue = viewData.getEndOffset().getLocalizedString(getContext());
        mEndOption.setValue(endValue);
    }

    private void hideOptionsWithDefaultValues(ShowOptionsViewData viewData) {
        // Each option value is compared with equals against a LocalizedString built from the
        // default's resource id and an empty argument array. For example, an end offset equal to
        // the on-time string hides the end item, while a start offset with any other value keeps
        // the start item visible; start and end share the same on-time default. The record item is
        // never hidden here.
        LocalizedString channelLimitAnyString =
                new LocalizedString(com.raltania.tablo.viewmodel.R.string.show_options_channel_limit_any, new Serializable[0]);
        LocalizedString keepConfigAutoString =
                new LocalizedString(com.raltania.tablo.viewmodel.R.string.common_auto, new Serializable[0]);
        LocalizedString offsetOnTimeString =
                new LocalizedString(com.raltania.tablo.viewmodel.R.string.show_options_offset_on_time, new Serializable[0]);
        if (viewData.getChannelLimit().equals(channelLimitAnyString)) {
            ViewUtil.animateUpdateViewVisibility(mChannelOption, View.GONE);
        } else {
            ViewUtil.animateUpdateViewVisibility(mChannelOption, View.VISIBLE);
        }
        if (viewData.getKeepConfig().equals(keepConfigAutoString)) {
            ViewUtil.animateUpdateViewVisibility(mKeepOption, View.GONE);
        } else {
            ViewUtil.animateUpdateViewVisibility(mKeepOption, View.VISIBLE);
        }
        if (viewData.getStartOffset().equals(offsetOnTimeString)) {
            ViewUtil.animateUpdateViewVisibility(mStartOption, View.GONE);
        } else {
            ViewUtil.animateUpdateViewVisibility(mStartOption, View.VISIBLE);
        }
        if (viewData.getEndOffset().equals(offsetOnTimeString)) {
            ViewUtil.animateUpdateViewVisibility(mEndOption, View.GONE);
        } else {
            ViewUtil.animateUpdateViewVisibility(mEndOption, View.VISIBLE);
        }

    }

    private void updateUnfocusedImages() {
        mRecordOption.setImage(R.drawable.rec_options_bar_record_normal);
        mChannelOption.setImage(R.drawable.rec_options_bar_channel_normal);
        mKeepOption.setImage(R.drawable.rec_options_bar_keep_normal);
        mStartOption.setImage(R.drawable.rec_options_bar_start_normal);
        mEndOption.setImage(R.drawable.rec_options_bar_end_normal);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Clicks are blocked in performClick/callOnClick while disabled.
        mIsClickable = enabled;
        mButtonAppearanceHelper.setEnabled(enabled);
    }

    @Override
    public boolean performClick() {
        // While clicks are blocked, false is returned without running the click listener, so
        // callers see the click as unhandled.
        if (mIsClickable) {
            return super.performClick();
        }
        return false;
    }

    @Override
    public boolean callOnClick() {
        if (mIsClickable) {
            return super.callOnClick();
        }
        return false;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Only the target fields change here, and nothing is recolored yet. They are set before
        // the helper is notified, so any animateTo call it triggers uses the new end colors.
        if (gainFocus) {
            mTitleTextColor = mTitleTextFocusedColor;
            mValueTextColor = mValueTextFocusedColor;
            mOptionsLabelColor = mOptionLabelFocusedColor;
            mIconColor = mIconFocusedColor;
        } else {
            mTitleTextColor = mTitleTextUnfocusedColor;
            mValueTextColor = mValueTextUnfocusedColor;
            mOptionsLabelColor = mOptionLabelUnfocusedColor;
            mIconColor = mIconUnfocusedColor;
        }

        mButtonAppearanceHelper.onFocusChanged(gainFocus);
    }

    // region ExecutingStateView Implementation

    @Override
    public void setIsExecuting(boolean isExecuting) {
        mButtonAppearanceHelper.setIsExecuting(isExecuting);
    }

    // endregion

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The helper sees the click key first, and then the event still goes to super on both key
        // down and key up, so View's own key handling runs unchanged.
        if (KeyEventUtil.isClick(keyCode)) {
            mButtonAppearanceHelper.onClickDown();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (KeyEventUtil.isClick(keyCode)) {
            mButtonAppearanceHelper.onClickUp();
        }
        return super.onKeyUp(keyCode, event);
    }

    // region ButtonAppearanceHelper.Listener Implementation

    @Override
    public void animateTo(final ButtonAppearanceHelper.Appearance appearance, final long animationDuration) {
        // ObjectAnimator.ofArgb and View elevation need API 21. On older releases the background,
        // title and value colors are set at once, with no animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mAnimatorSet != null) {
                // Canceling the previous set stops it from writing stale values. Because each
                // start value below is read from what is currently shown, a new animation
                // continues from wherever the canceled one stopped.
                mAnimatorSet.cancel();
            }

            // The property names need matching public setters on this class; ObjectAnimator finds
            // them by reflection, so renaming a setter breaks the animation silently.
            ObjectAnimator backgroundAnimator = ObjectAnimator.ofArgb(
                    this,
                    "roundedBackgroundColor",
                    getRoundedBackgroundColor(),
                    appearance.getBackgroundColor());
            backgroundAnimator.setDuration(animationDuration);

            // Start values are passed explicitly, so ObjectAnimator only calls the public setters
            // and never needs the private getters. Text end values are the targets chosen in
            // onFocusChanged, while the background and elevation end values come from the
            // appearance.
            ObjectAnimator titleAnimator = ObjectAnimator.ofArgb(
                    this,
                    "titleTextColor",
                    getTitleTextColor(),
                    mTitleTextColor);
            titleAnimator.setDuration(animationDuration);

            ObjectAnimator valueAnimator = ObjectAnimator.ofArgb(
                    this,
                    "valueTextColor",
                    getValueTextColor(),
                    mValueTextColor);
            valueAnimator.setDuration(animationDuration);

            // The label is a single TextView, so its own textColor property is animated directly
            // rather than through a method on this class.
            ObjectAnimator optionLabelAnimator = ObjectAnimator.ofArgb(
                    mOptionText,
                    "textColor",
                    mOptionText.getCurrentTextColor(),
                    mOptionsLabelColor);
            optionLabelAnimator.setDuration(animationDuration);

            ObjectAnimator elevationAnimator = ObjectAnimator.ofFloat(
                    this,
                    "elevation",
                    this.getElevation(),
                    appearance.getElevation());
            elevationAnimator.setDuration(animationDuration);

            // Icons use a plain ValueAnimator with an update listener because setIconsColorFilter
            // takes both a color and a mode, so ObjectAnimator has no one-argument setter to call.
            // startColor and endColor are captured once here; at fraction 0.5, for instance, 0.5
            // is passed to interpolateColor with those two colors, and the result is applied to
            // all five icons with SRC_ATOP.
            ValueAnimator iconAnimator = ValueAnimator.ofFloat(0, 1);
            int startColor = getIconColor();
            int endColor = mIconColor;
            iconAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedFraction();
                    int color = UiUtils.interpolateColor(startColor, endColor, animatedValue);
                    setIconsColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            });

            // All six animators are played together in one set, which is stored so a later call
            // can cancel it.
            mAnimatorSet = new AnimatorSet();
            mAnimatorSet
                    .play(backgroundAnimator)
                    .with(elevationAnimator)
                    .with(titleAnimator)
                    .with(valueAnimator)
                    .with(optionLabelAnimator)
                    .with(iconAnimator);

            mAnimatorSet.start();
        } else {
            setRoundedBackgroundColor(appearance.getBackgroundColor());
            setTitleTextColor(mTitleTextColor);
            setValueTextColor(mValueTextColor);
        }
    }

    // endregion

    public void setRoundedBackgroundColor(int color) {
        // The existing drawable is recolored in place rather than replaced; ObjectAnimator calls
        // this on each frame as the roundedBackgroundColor property.
        RoundedGradientDrawable roundedBackground = (RoundedGradientDrawable) getBackground();
        roundedBackground.setColor(color);
    }

    /**
     * Supplies the start value for the background animation in animateTo.
     */
    private int getRoundedBackgroundColor() {
        RoundedGradientDrawable roundedBackground = (RoundedGradientDrawable) getBackground();
        return roundedBackground.getHackedColor();

    }

    /**
     * One color is applied to all five item names; ObjectAnimator calls this on each frame as the
     * titleTextColor property, and getTitleTextColor relies on all items carrying the same color.
     */
    public void setTitleTextColor(int color) {
        mRecordOption.setNameTextColor(color);
        mKeepOption.setNameTextColor(color);
        mChannelOption.setNameTextColor(color);
        mStartOption.setNameTextColor(color);
        mEndOption.setNameTextColor(color);
    }

    /**
     * Only the record item is read as the shown title color, since setTitleTextColor keeps all
     * five equal and the record item is never hidden.
     */
    private int getTitleTextColor() {
        return mRecordOption.getNameTextColor();
    }

    /**
     * Works like setTitleTextColor for the value texts and is driven as the valueTextColor
     * property.
     */
    public void setValueTextColor(int color) {
        mRecordOption.setValueTextColor(color);
        mKeepOption.setValueTextColor(color);
        mChannelOption.setValueTextColor(color);
        mStartOption.setValueTextColor(color);
        mEndOption.setValueTextColor(color);
    }

    private int getValueTextColor() {
        return mRecordOption.getValueTextColor();
    }

    /**
     * The icon start color likewise comes from the record item alone, since setIconsColorFilter
     * gives every icon the same color.
     */
    private int getIconColor() {
        return mRecordOption.getCurrentImageColor();
    }

    private void setIconsColorFilter(int color, PorterDuff.Mode mode) {
        mRecordOption.setImageColorFilter(color, mode);
        mKeepOption.setImageColorFilter(color, mode);
        mChannelOption.setImageColorFilter(color, mode);
        mStartOption.setImageColorFilter(color, mode);
        mEndOption.setImageColorFilter(color, mode);
    }

    /**
     * Every constructor calls init after super, so each way of inflating the view ends with the
     * same children, colors and background.
     */
    public ShowOptionsBarView(Context context) {
        super(context);
        init();
    }

    public ShowOptionsBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowOptionsBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ShowOptionsBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
}
