/*
 * Draws an on/off switch as a circular thumb that slides along a pill-shaped slot built from a
 * left cap, a middle bar and a right cap. All visuals come from mCheckedFraction, 0 for off and 1
 * for on. Colour blending reads it through updateSlotColor and updateThumbColor, and onLayout
 * reads it to place the thumb. setChecked jumps the fraction, while setCheckedAnimated and
 * UpdateListener step it per frame and request layout. A separate repeating pulse tints the thumb
 * while setIsExecuting(true) holds, and setEnabled fades the whole view's alpha.
 */
package com.raltania.tablo.ui.common.materialswitch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Checkable;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.ui.common.CircleView;
import com.raltania.tablo.ui.rx.ExecutingStateView;
import com.raltania.tablo.ui.util.ViewUtil;

public class MaterialSwitch extends ViewGroup implements Checkable, ExecutingStateView {
    private static final float THUMB_TRAVEL_RATIO = 1.75f;
    private static final float SLOT_HEIGHT_RATIO = 0.7f;
    private static final float DISABLED_ALPHA = 0.06f;
    private static final long ANIMATION_DURATION_MILLIS = 250;
    private static final int DEFAULT_THUMB_ON_COLOR = Color.WHITE;
    private static final int DEFAULT_THUMB_OFF_COLOR = Color.GRAY;
    private static final int DEFAULT_SLOT_ON_COLOR = Color.GRAY;
    private static final int DEFAULT_SLOT_OFF_COLOR = Color.GRAY;
    private static final int DEFAULT_PULSE_COLOR = Color.LTGRAY;
    private static final long PULSE_ANIMATION_DURATION_MILLIS = 1000;

    /**
     * One shared instance is reused by every check animator; each frame it stores the fraction,
     * recolours both parts and requests layout, since the thumb position is only applied in
     * onLayout.
     */
    private class UpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            mCheckedFraction = (float) animation.getAnimatedValue();
            updateSlotColor();
            updateThumbColor();
            requestLayout();
        }
    }

    private UpdateListener mUpdateListener;
    private int mThumbPulseColor = DEFAULT_PULSE_COLOR;
    private boolean mThumbShouldPulseWithColor = true;

    private boolean mChecked;
    private float mCheckedFraction;
    private CircleView mThumbView;
    private int mThumbColorForOn, mThumbColorForOff;
    private MaterialSwitchCap mSlotViewCapL;
    private View mSlotViewMiddle;
    private MaterialSwitchCap mSlotViewCapR;
    private int mSlotColorForOn, mSlotColorForOff;

    /**
     * mAnimator is non-null only while a check animation runs, and mPulseAnimator only while the
     * pulse runs; the colour setters test these to decide whether to repaint themselves.
     */
    private ValueAnimator mAnimator, mPulseAnimator;
    /**
     * Ranges 0 to 1 and scales the pulse colour's alpha; 0 means no pulse tint.
     */
    private float mPulseAmplitude;
    private ObjectAnimator mEnabledAnimator;

    public MaterialSwitch(Context context) {
        super(context);
        initialize(context);
    }

    public MaterialSwitch(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public MaterialSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public MaterialSwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    private void initialize(Context context) {
        setFocusable(false);
        setWillNotDraw(false);

        // Children are added slot first and thumb last, so the default ViewGroup drawing order
        // paints the thumb over the slot.
        mSlotViewCapL = new MaterialSwitchCap(context);
        mSlotViewCapL.setCapType(MaterialSwitchCap.CapType.LEFT);
        addView(mSlotViewCapL);

        mSlotViewMiddle = new View(context);
        addView(mSlotViewMiddle);

        mSlotViewCapR = new MaterialSwitchCap(context);
        mSlotViewCapR.setCapType(MaterialSwitchCap.CapType.RIGHT);
        addView(mSlotViewCapR);
        setSlotColorForOffState(DEFAULT_SLOT_OFF_COLOR);
        setSlotColorForOnState(DEFAULT_SLOT_ON_COLOR);

        mThumbView = new CircleView(context);
        mThumbView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mThumbView);
        setThumbColorForOffState(DEFAULT_THUMB_OFF_COLOR);
        setThumbColorForOnState(DEFAULT_THUMB_ON_COLOR);

        // Sets the starting alpha directly; only later setEnabled calls fade it.
        setAlpha(isEnabled() ? 1.0f : DISABLED_ALPHA);
    }

    public void setSlotColorForOnState(int colorForOnState) {
        mSlotColorForOn = colorForOnState;
        // While a check animation runs, each frame recolours the slot anyway, so an immediate
        // repaint is skipped.
        if (mAnimator == null) {
            updateSlotColor();
        }
    }

    public int getThumbColorForOnState() {
        return mThumbColorForOn;
    }

    public void setThumbColorForOnState(int colorForOnState) {
        mThumbColorForOn = colorForOnState;
        // While pulsing, the pulse listener repaints the thumb each frame.
        if (mPulseAnimator == null) {
            updateThumbColor();
        }
    }

    public void setSlotColorForOffState(int colorForOffState) {
        mSlotColorForOff = colorForOffState;
        if (mAnimator == null) {
            updateSlotColor();
        }
    }

    public int getSlotColorForOffState() {
        return mSlotColorForOff;
    }

    public int getSlotColorForOnState() {
        return mSlotColorForOn;
    }

    public int getThumbColorForOffState() {
        return mThumbColorForOff;
    }

    public void setThumbColorForOffState(int colorForOffState) {
        mThumbColorForOff = colorForOffState;
        if (mPulseAnimator == null) {
            updateThumbColor();
        }
    }

    public void setThumbPulseColor(int color) {
        mThumbPulseColor = color;
    }

    public void setThumbShouldPulseWithColor(boolean pulseWithColor) {
        mThumbShouldPulseWithColor = pulseWithColor;
    }

    public boolean isThumbShouldPulseWithColor() {
        return mThumbShouldPulseWithColor;
    }

    /**
     * Blends the off and on colours by the checked fraction, then lays the pulse colour over the
     * result. For example, LTGRAY has alpha 255, so at amplitude 0.5 it gets alpha 127, a
     * half-strength overlay.
     */
    private void updateThumbColor() {
        int blendColor = ColorUtils.blendARGB(mThumbColorForOff, mThumbColorForOn, mCheckedFraction);
        if (mThumbShouldPulseWithColor) {
            int alphaOfPulseColor = (int) (Color.alpha(mThumbPulseColor) * mPulseAmplitude);
            int pulseColorWithAlpha = ColorUtils.setAlphaComponent(mThumbPulseColor, alphaOfPulseColor);
            blendColor = ColorUtils.compositeColors(pulseColorWithAlpha, blendColor);
        }
        mThumbView.setCircleColor(blendColor);
    }

    private void updateSlotColor() {
        int blendColor = ColorUtils.blendARGB(mSlotColorForOff, mSlotColorForOn, mCheckedFraction);
        mSlotViewCapL.setCircleColor(blendColor);
        mSlotViewMiddle.setBackgroundColor(blendColor);
        mSlotViewCapR.setCircleColor(blendColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The thumb is measured with the parent's specs. Its smaller side sets the switch height
        // and the base size for every other part.
        mThumbView.measure(widthMeasureSpec, heightMeasureSpec);
        int thumbMeasuredAvgDimen = Math.min(mThumbView.getMeasuredWidth(), mThumbView.getMeasuredHeight());
        // The preferred width is 1.75 times the thumb size, resolved against the width spec by
        // ViewUtil.getSaneDefaultSize.
        int totalMeasuredWidth = ViewUtil.getSaneDefaultSize((int) MathUtil.multiply(thumbMeasuredAvgDimen, THUMB_TRAVEL_RATIO), widthMeasureSpec);
        int totalMeasuredHeight = thumbMeasuredAvgDimen;
        setMeasuredDimension(totalMeasuredWidth, totalMeasuredHeight);

        // Caps are squares 0.7 times the thumb size, so the slot is thinner than the thumb.
        int sideSlotViewDimen = (int) (thumbMeasuredAvgDimen * SLOT_HEIGHT_RATIO);
        mSlotViewCapL.measure(View.MeasureSpec.makeMeasureSpec(sideSlotViewDimen, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(sideSlotViewDimen, View.MeasureSpec.EXACTLY));

        // The middle bar gets the extra 0.75 thumb-widths that make up the thumb travel.
        int midSlotViewWidth = (int) MathUtil.multiply(thumbMeasuredAvgDimen, THUMB_TRAVEL_RATIO - 1.0f);
        mSlotViewMiddle.measure(
                View.MeasureSpec.makeMeasureSpec(midSlotViewWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(sideSlotViewDimen, View.MeasureSpec.EXACTLY));

        mSlotViewCapR.measure(View.MeasureSpec.makeMeasureSpec(sideSlotViewDimen, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(sideSlotViewDimen, View.MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int totalWidth = getWidth();
        int totalHeight = getHeight();
        // thumbDimen is half the height, which is the thumb's radius and the centre line of the
        // slot.
        int thumbDimen = totalHeight / 2;
        int thumbTravel = totalWidth - totalHeight;
        // The thumb is a height-by-height square whose left edge moves from 0 to thumbTravel with
        // the fraction. With width 70 and height 40, the travel is 30, so the thumb centre goes
        // from 20 to 50.
        int thumbLeft = (int) MathUtil.lerp(0, thumbTravel, mCheckedFraction);
        mThumbView.layout(thumbLeft, 0, thumbLeft + totalHeight, 0 + totalHeight);

        // In the 70 by 40 example, if MathUtil.multiply(20, 0.7) gives 14, the left cap spans 6 to
        // 34 and is centred at 20, matching the thumb's off centre.
        int sideSlotViewRadius = MathUtil.multiply(thumbDimen, SLOT_HEIGHT_RATIO);
        int sideSlotViewDimen = sideSlotViewRadius * 2;
        int sideSlotViewLeft = thumbDimen - sideSlotViewRadius;
        int sideSlotViewRight = sideSlotViewLeft + sideSlotViewDimen;
        int sideSlotViewBottom = sideSlotViewLeft + sideSlotViewDimen;
        mSlotViewCapL.layout(sideSlotViewLeft, sideSlotViewLeft, sideSlotViewRight, sideSlotViewBottom);

        // The right cap is centred on the thumb's checked centre, one thumb travel from the left cap
        int slotCentersDistance = thumbTravel;
        // Continuing the example, the right cap spans 36 to 64 and is centred at 50.
        int sideSlotViewLeftR = sideSlotViewLeft + slotCentersDistance;
        int sideSlotViewRightR = sideSlotViewLeftR + sideSlotViewDimen;
        mSlotViewCapR.layout(sideSlotViewLeftR, sideSlotViewLeft, sideSlotViewRightR, sideSlotViewBottom);

        // The bar runs from one cap centre to the other, 20 to 50 in the example, so the
        // half-circles drawn by the caps close its ends.
        int midSlotViewLeft = sideSlotViewLeft + sideSlotViewRadius;
        int midSlotViewRight = sideSlotViewLeftR + sideSlotViewRadius;
        mSlotViewMiddle.layout(midSlotViewLeft, sideSlotViewLeft, midSlotViewRight, sideSlotViewBottom);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping all three animators here ends their per-frame updates of this view once it
        // leaves the window.
        cancelAnimation();
        cancelPulseAnimation();
        cancelEnabledAnimation();
        super.onDetachedFromWindow();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void cancelPulseAnimation() {
        if (mPulseAnimator != null) {
            mPulseAnimator.cancel();
            mPulseAnimator = null;
        }
        // Resetting the amplitude and repainting clears any pulse tint left when the pulse stopped
        // mid-cycle.
        mPulseAmplitude = 0.0f;
        updateThumbColor();
    }

    @Override
    public void setChecked(boolean checked) {
        // Repeating the current state is a no-op, so no animation is cancelled.
        if (mChecked != checked) {
            mChecked = checked;
            // A running check animation is cancelled first so its later frames cannot overwrite
            // the fraction set here.
            cancelAnimation();
            mCheckedFraction = checked ? 1 : 0;
            updateSlotColor();
            updateThumbColor();
            requestLayout();
        }
    }

    public void setCheckedAnimated(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            cancelAnimation();
            float endValue = checked ? 1 : 0;
            // The duration scales with the distance still to travel. Reversing at fraction 0.4
            // towards 1 takes 0.6 × 250 = 150 ms.
            long durationMillis = (long) (Math.abs(mCheckedFraction - endValue) * ANIMATION_DURATION_MILLIS);
            mAnimator = ValueAnimator.ofFloat(mCheckedFraction, endValue);
            mAnimator.setDuration(durationMillis);
            if (mUpdateListener == null) {
                mUpdateListener = new UpdateListener();
            }
            mAnimator.addUpdateListener(mUpdateListener);
            // Clears the field when the animation ends or is cancelled, so the colour setters
            // repaint directly again.
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mAnimator = null;
                }
            });
            mAnimator.start();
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

    public void toggleAnimated() {
        setCheckedAnimated(!isChecked());
    }

    @Override
    public void setIsExecuting(boolean isExecuting) {
        // A second call with true while already pulsing keeps the existing animator. The pulse
        // runs 0 to 1 over one second, then back, without end.
        if (isExecuting && mPulseAnimator == null) {
            mPulseAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            mPulseAnimator.setDuration(PULSE_ANIMATION_DURATION_MILLIS);
            mPulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mPulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    mPulseAmplitude = animatedValue;
                    updateThumbColor();
                }
            });
            mPulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mPulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mPulseAnimator.start();
        } else if (!isExecuting) {
            cancelPulseAnimation();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        cancelEnabledAnimation();
        float finalAlpha = enabled ? 1.0f : DISABLED_ALPHA;
        // The fade starts from the current alpha, so toggling during a fade continues smoothly
        // instead of jumping.
        mEnabledAnimator = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), finalAlpha);
        mEnabledAnimator.setDuration(ANIMATION_DURATION_MILLIS);
        mEnabledAnimator.start();
    }

    private void cancelEnabledAnimation() {
        if (mEnabledAnimator != null) {
            mEnabledAnimator.cancel();
            mEnabledAnimator = null;
        }
    }
}
