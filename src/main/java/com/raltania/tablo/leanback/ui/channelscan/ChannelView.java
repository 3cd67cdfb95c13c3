/*
 * A focusable row in the channel-scan list that shows one channel's number, callsign, display
 * format, quality and source icon. Two fractions, each from 0 to 1, drive its look: focus blends
 * colors and scale, and selection fades the labels and slides a check mark in from the right. bind
 * copies ChannelViewData into the child views and animates a selection change only when the same
 * path is bound again. Attach and detach cancel any running animator and snap both fractions to
 * the current state. setEnabled only sets a flag that performClick and callOnClick read; it never
 * calls the superclass.
 */
package com.raltania.tablo.leanback.ui.channelscan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.viewmodel.channelscan.ChannelViewData;

import io.reactivex.rxjava3.disposables.Disposable;

public final class ChannelView extends RelativeLayout {

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_view_channel_scan_row;
    private static final long CHECKMARK_ANIMATION_DURATION_MILLIS = 250;
    private static final long FOCUS_ANIMATION_DURATION_MILLIS = 250;
    /**
     * Scale of a fully focused row: 5% wider and 10% taller, reached by lerping from 1.0 with the
     * focus fraction.
     */
    private static final float FOCUS_SCALE_X = 1.05f;
    private static final float FOCUS_SCALE_Y = 1.1f;

    /**
     * Alpha of the labels when unselected; the selection fraction lerps from this to 1.0.
     */
    private static final float LABELS_UNSELECTED_ALPHA = 0.5f;

    private TextView mResolutionLabel;
    private ChannelQualityView mChannelQualityView;
    private TextView mCallsignLabel;
    private TextView mChannelNumberLabel;
    private ImageView mSourceIcon;
    private RelativeLayout mLabelContainer;
    private ChannelScanCheckMarkView mCheckMarkView;
    /**
     * Right margin of the check mark from the layout XML, read once in initialize. It is the check
     * mark's resting position when fully selected; each update adds an offset to it and never to
     * the margin already changed.
     */
    private int mCheckMarkViewPresentedRightMargin;

    /**
     * Focused and unfocused color pairs. Focused label text takes the background-top color and the
     * focused row background takes the light text color, so focus inverts the row's colors.
     */
    private int mRowBackgroundColorFocused;
    private int mRowBackgroundColorUnfocused;
    private int mLabelTextColorFocused;
    private int mLabelTextColorUnfocused;
    private int mResolutionTextColorFocused;
    private int mResolutionTextColorUnfocused;
    private int mResolutionBackgroundColorFocused;
    private int mResolutionBackgroundColorUnfocused;

    @Nullable
    private ChannelViewData mViewData;

    @Nullable
    private Disposable mDisposable;

    @Nullable
    private ValueAnimator mFocusAnimator;
    /**
     * 0 is unfocused and 1 is focused; values in between appear only while mFocusAnimator runs.
     * updateFocusAppearance reads it.
     */
    private float mFocusedFraction;

    @Nullable
    private ValueAnimator mSelectAnimator;
    /**
     * 0 is unselected and 1 is selected; updateSelectedAppearance reads it.
     */
    private float mSelectedFraction;

    /**
     * Read by performClick and callOnClick; only setEnabled changes it.
     */
    private boolean mIsClickable = true;

    public ChannelView(Context context) {
        super(context);
        initialize(context);
    }

    public ChannelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ChannelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public ChannelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    /**
     * Every constructor calls this, so the child views and colors are in place before bind or any
     * animation uses them.
     */
    private void initialize(Context context) {
        inflate(context, LAYOUT_RESOURCE_ID, this);

        Resources resources = context.getResources();
        int minimumHeight = (int) resources.getDimension(R.dimen.channel_scan_channel_row_height);
        setMinimumHeight(minimumHeight);

        int tabloLightColor = ContextCompat.getColor(context, R.color.tablo_text_light);
        mLabelTextColorFocused = ContextCompat.getColor(context, R.color.tablo_background_top);
        mLabelTextColorUnfocused = tabloLightColor;
        mRowBackgroundColorFocused = tabloLightColor;
        mRowBackgroundColorUnfocused = ContextCompat.getColor(context, R.color.tablo_background_top);
        mResolutionTextColorFocused = tabloLightColor;
        mResolutionTextColorUnfocused = ContextCompat.getColor(context, R.color.tablo_text_dark);
        mResolutionBackgroundColorFocused = ContextCompat.getColor(context, R.color.tablo_background_top);
        mResolutionBackgroundColorUnfocused = tabloLightColor;

        mLabelContainer = findViewById(R.id.labelContainer);
        mChannelNumberLabel = findViewById(R.id.channelNumberLabel);
        mCallsignLabel = findViewById(R.id.callsignLabel);
        mSourceIcon = findViewById(R.id.source_icon);
        // Starts with no tint; updateFocusAppearance sets the tint later from the blended label
        // color.
        mSourceIcon.clearColorFilter();
        mResolutionLabel = findViewById(R.id.resolutionLabel);
        mResolutionLabel.setTextColor(mResolutionTextColorUnfocused);
        mChannelQualityView = findViewById(R.id.qualityView);
        mCheckMarkView = findViewById(R.id.checkMarkView);
        // The margin is read here, before updateSelectedAppearance first changes it, so the saved
        // value is the unshifted one.
        LayoutParams checkMarkViewLayoutParams = (LayoutParams) mCheckMarkView.getLayoutParams();
        mCheckMarkViewPresentedRightMargin = checkMarkViewLayoutParams.rightMargin;

        float elevation = getResources().getDimension(R.dimen.common_elevation_delta);
        ViewCompat.setElevation(this, elevation);

        // Also focusable in touch mode, so the row can take focus, and run the focus animation,
        // without a D-pad.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void bind(ChannelViewData viewData) {
        // True only when a previous item is bound and has an equal path. A recycled row given a
        // different channel gets false and jumps to its new selected state.
        boolean samePath = mViewData != null && mViewData.getPath().equals(viewData.getPath());

        mViewData = viewData;
        applyValuesToView(viewData);

        setSelected(viewData.isSelected(), samePath);
    }

    public void unbind() {
        // Clearing the data makes the next bind count as a new path, so its selection is applied
        // without animation.
        mViewData = null;
    }

    private void applyValuesToView(ChannelViewData viewData) {
        mChannelNumberLabel.setText(viewData.getChannelNumber());
        mCallsignLabel.setText(viewData.getCallSign());

        String displayFormatTitle = viewData.getChannelDisplayFormat()
                .getLocalizedTitle()
                .getLocalizedString(getContext());
        mResolutionLabel.setText(displayFormatTitle);

        mChannelQualityView.applyChannelQuality(viewData.getChannelQuality());

        // LOCAST channels show the feed icon and ATSC 3 channels the ATSC 3 icon. For any other
        // source the icon is INVISIBLE rather than GONE, so it keeps its space and the labels do
        // not shift.
        if (viewData.getChannelSource() == ChannelViewData.Source.LOCAST) {
            mSourceIcon.setImageResource(R.drawable.ic_baseline_rss_feed_white_24);
            mSourceIcon.setVisibility(VISIBLE);
        } else if (viewData.getChannelSource() == ChannelViewData.Source.OVER_THE_AIR_ATSC3) {
            mSourceIcon.setImageResource(R.drawable.atsc_3_small_32px);
            mSourceIcon.setVisibility(VISIBLE);
        } else {
            mSourceIcon.setVisibility(INVISIBLE);
        }

    }

    /**
     * While scanning, the row cannot take focus and the check mark is removed from layout.
     */
    public void setScanning(boolean isScanning) {
        setFocusable(!isScanning);

        int checkMarkVisibility = isScanning ? GONE : VISIBLE;
        mCheckMarkView.setVisibility(checkMarkVisibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A view reattached, for example after recycling, may hold stale fractions; this snaps
        // them to its current selected and focus state.
        resetAppearance();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Animators are cancelled here so that none keeps updating the row after detach.
        resetAppearance();

        unsubscribe();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Runs on both gaining and losing focus; the animator starts from the current fraction, so
        // a quick reversal continues smoothly.
        startFocusAnimation(FOCUS_ANIMATION_DURATION_MILLIS);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the click flag changes; focus and the base enabled state stay as they were.
        mIsClickable = enabled;
    }

    @Override
    public boolean performClick() {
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

    private void startFocusAnimation(long duration) {
        cancelFocusAnimation();

        float focusedEndValue = hasFocus() ? 1.0f : 0.0f;
        // Nothing to animate, for example when focus is regained while the fraction is already 1.
        if (focusedEndValue == mFocusedFraction) {
            return;
        }

        mFocusAnimator = ValueAnimator.ofFloat(mFocusedFraction, focusedEndValue);
        mFocusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFocusedFraction = (float) animation.getAnimatedValue();
                updateFocusAppearance();
            }
        });
        mFocusAnimator.addListener(new AnimatorListenerAdapter() {
            // cancel() also calls onAnimationEnd, so this flag keeps a cancelled animator from
            // snapping the fraction to its end value.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!mCancelled) {
                    mFocusedFraction = focusedEndValue;
                    updateFocusAppearance();
                }

                // Clears the field even when the animator was cancelled.
                mFocusAnimator = null;
            }
        });

        // Duration scales with the distance left. For example, losing focus at fraction 0.6 gives
        // 0.6 × 250 = 150 ms.
        float fraction = Math.abs(focusedEndValue - mFocusedFraction);
        long adjustedDuration = (long) (fraction * duration);
        mFocusAnimator.setDuration(adjustedDuration);
        mFocusAnimator.start();
    }

    private void cancelFocusAnimation() {
        if (mFocusAnimator != null) {
            mFocusAnimator.cancel();
            mFocusAnimator = null;
        }
    }

    private void updateFocusAppearance() {
        GradientDrawable labelContainerBackground = (GradientDrawable) mLabelContainer.getBackground();
        int labelContainerNewBackgroundColor = ColorUtils.blendARGB(mRowBackgroundColorUnfocused, mRowBackgroundColorFocused, mFocusedFraction);
        labelContainerBackground.setColor(labelContainerNewBackgroundColor);

        int newLabelTextColor = ColorUtils.blendARGB(mLabelTextColorUnfocused, mLabelTextColorFocused, mFocusedFraction);
        mChannelNumberLabel.setTextColor(newLabelTextColor);
        mCallsignLabel.setTextColor(newLabelTextColor);
        mSourceIcon.setColorFilter(newLabelTextColor, PorterDuff.Mode.SRC_ATOP);

        mResolutionLabel.setTextColor(newLabelTextColor);
        GradientDrawable resolutionLabelBackground = (GradientDrawable) mResolutionLabel.getBackground();
        int resolutionBackgroundNewColor = ColorUtils.blendARGB(mResolutionBackgroundColorUnfocused, mResolutionBackgroundColorFocused, mFocusedFraction);
        resolutionLabelBackground.setColor(resolutionBackgroundNewColor);

        int resolutionTextNewColor = ColorUtils.blendARGB(mResolutionTextColorUnfocused, mResolutionTextColorFocused, mFocusedFraction);
        mResolutionLabel.setTextColor(resolutionTextNewColor);

        float scaleX = MathUtil.lerp(1.0f, FOCUS_SCALE_X, mFocusedFraction);
        setScaleX(scaleX);
        float scaleY = MathUtil.lerp(1.0f, FOCUS_SCALE_Y, mFocusedFraction);
        setScaleY(scaleY);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The base class is set twice, once here and again in the two-argument overload. A plain
        // setSelected call always animates.
        setSelected(selected, true);
    }

    public void setSelected(boolean selected, boolean animated) {
        super.setSelected(selected);

        if (animated) {
            startSelectedAnimator(CHECKMARK_ANIMATION_DURATION_MILLIS);
        } else {
            // A zero duration still goes through the animator, and its end listener applies the
            // final fraction.
            startSelectedAnimator(0);
        }
    }

    private void startSelectedAnimator(long duration) {
        cancelSelectedAnimator();

        // Unlike the focus animator, this one has no early return; it runs even when the fraction
        // already equals the target, which reapplies the appearance.
        float selectedEndValue = isSelected() ? 1.0f : 0.0f;
        mSelectAnimator = ValueAnimator.ofFloat(mSelectedFraction, selectedEndValue);
        mSelectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSelectedFraction = (float) animation.getAnimatedValue();
                updateSelectedAppearance();
            }
        });
        // There is no cancel flag here. Cancelling fires onAnimationEnd and sets the fraction to
        // this animator's target, so the next animator starts from that target, not from the
        // midpoint.
        mSelectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mSelectedFraction = selectedEndValue;
                updateSelectedAppearance();

                mSelectAnimator = null;
            }
        });
        mSelectAnimator.setDuration(duration);
        mSelectAnimator.start();
    }

    private void cancelSelectedAnimator() {
        if (mSelectAnimator != null) {
            mSelectAnimator.cancel();
            mSelectAnimator = null;
        }
    }

    private void updateSelectedAppearance() {
        // For example, fraction 0 gives alpha 0.5, fraction 0.5 gives 0.75 and fraction 1 gives
        // 1.0.
        float labelAlpha = MathUtil.lerp(LABELS_UNSELECTED_ALPHA, 1.0f, mSelectedFraction);
        mChannelNumberLabel.setAlpha(labelAlpha);
        mCallsignLabel.setAlpha(labelAlpha);
        mResolutionLabel.setAlpha(labelAlpha);
        mChannelQualityView.setAlpha(labelAlpha);

        mCheckMarkView.setAlpha(mSelectedFraction);
        LayoutParams checkMarkViewLayoutParams = (LayoutParams) mCheckMarkView.getLayoutParams();
        // At fraction 0 the check mark is pushed right by its own width; at 1 it sits at the saved
        // margin. For example, width 40 and fraction 0.25 give round(30) = 30 px. Before layout,
        // getWidth() is 0, so there is no offset.
        int marginAdjustment = Math.round(MathUtil.lerp(mCheckMarkView.getWidth(), 0, mSelectedFraction));
        checkMarkViewLayoutParams.rightMargin = mCheckMarkViewPresentedRightMargin + marginAdjustment;
        mCheckMarkView.setLayoutParams(checkMarkViewLayoutParams);
    }

    private void resetAppearance() {
        // Cancel first: a cancelled selection animator's end listener writes its own target into
        // mSelectedFraction, and the assignments below must come after that.
        cancelSelectedAnimator();
        cancelFocusAnimation();

        mSelectedFraction = isSelected() ? 1.0f : 0.0f;
        updateSelectedAppearance();

        mFocusedFraction = hasFocus() ? 1.0f : 0.0f;
        updateFocusAppearance();
    }

    private void unsubscribe() {
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Appends the callsign and channel number text to the default View description.
        return super.toString() + " {Callsign=" + mCallsignLabel.getText() +
                ", ChannelNumber=" + mChannelNumberLabel.getText() +
                "}";
    }
}
