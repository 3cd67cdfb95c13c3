package com.raltania.tablo.leanback.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.ui.effects.BlurringView;

/**
 * A frame layout that contains a BlurringView.
 */
public class BlurringLayout extends FrameLayout {

    /**
     * Also the upper bound accepted by assertBlurRadius, so valid radii are 0 to 25 inclusive.
     */
    public final static int DEFAULT_BLUR_RADIUS = 25;
    private final static String TAG = BlurringLayout.class.getSimpleName();

    private int mBlurRadius = DEFAULT_BLUR_RADIUS;
    /**
     * Cached so animations can read the current tint as their starting color.
     */
    private int mTintColor = Color.TRANSPARENT;
    private BlurringView mBlurringView;
    private View mBlurredView;

    private ViewTreeObserver.OnPreDrawListener mPredrawListener;
    private ValueAnimator mRadiusChangeAnimator;
    private Animator.AnimatorListener mAnimationListener;


    // Constructors
    // ======================================================================================
    public BlurringLayout(Context context) {
        super(context);
        initialize();
    }

    public BlurringLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BlurringLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @SuppressWarnings("unused")
    public BlurringLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize();
    }


    // Initialization
    // ======================================================================================
    private void initialize() {
        mBlurringView = new BlurringView(getContext());
        mBlurringView.setBlurRadius(DEFAULT_BLUR_RADIUS);

        // Added first, before any children from XML, so it is drawn beneath them.
        addView(mBlurringView);
        // addView assigned default layout params; they are widened here so the blur fills the
        // whole layout.
        LayoutParams lp = (LayoutParams) mBlurringView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        mPredrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs before each draw of the blurred view, so the blur is redrawn whenever the
                // source content changes.
                mBlurringView.invalidate();
                return true;
            }
        };

        mAnimationListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Cleared on cancel and on end so later stop/cancel calls see no running animator.
                mRadiusChangeAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mRadiusChangeAnimator = null;
            }
        };
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mBlurredView != null) {
            // Removed first so the listener is never registered twice.
            mBlurredView.getViewTreeObserver().removeOnPreDrawListener(mPredrawListener);
            mBlurredView.getViewTreeObserver().addOnPreDrawListener(mPredrawListener);
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Cancel, not end, so a detached layout is not snapped to the target radius and tint.
        cancelAnimation();
        if (mBlurredView != null) {
            mBlurredView.getViewTreeObserver().removeOnPreDrawListener(mPredrawListener);
        }
        super.onDetachedFromWindow();
    }


    /**
     * Sets the blurred view.
     *
     * @param blurredView to blur.
     */
    public void setBlurredView(View blurredView) {
        // A null view is rejected, so a blurred view once set can never be unset through this
        // method.
        if (blurredView == null) {
            throw new IllegalArgumentException("View is null.");
        }

        // Remove listener from any previous blurred view
        if (mBlurredView != null) {
            // Otherwise the old view would keep invalidating this blur on every draw.
            mBlurredView.getViewTreeObserver().removeOnPreDrawListener(mPredrawListener);
        }

        mBlurredView = blurredView;
        mBlurringView.setBlurredView(mBlurredView);
        mBlurredView.getViewTreeObserver().addOnPreDrawListener(mPredrawListener);
    }

    /**
     * Get the currently set blur radius.
     *
     * @return blur radius.
     */
    public int getBlurRadius() {
        return mBlurRadius;
    }

    /**
     * Set the tint color of the blur.
     *
     * @param tintColor to apply.
     */
    public void setTintColor(int tintColor) {
        mTintColor = tintColor;
        mBlurringView.setTintColor(mTintColor);
    }

    /**
     * Get the currently set tint color.
     *
     * @return color
     */
    public int getTintColor() {
        return mTintColor;
    }


    // Blurring
    // ======================================================================================
    /**
     * Sets the blurring radius and aborts any current blur operations. Invalidate calls are responsibility of caller.
     *
     * @param blurRadius blurring radius.
     */
    public void setBlurRadius(int blurRadius) {
        assertBlurRadius(blurRadius);
        // end() jumps a running animation to its final values before the new radius is set, so the
        // animation cannot later overwrite it.
        stopAnimation();
        setBlurRadiusInternal(blurRadius);
    }

    /**
     * Updates the blurring radius and aborts any current blur operations.
     * The applied transition will take the specified time.
     *
     * @param radius         the blurring radius (0 to 25)
     * @param animationTimeMs the duration of the transition in ms
     */
    public void applyBlurRadiusAnimated(int radius, long animationTimeMs) {
        applyBlurRadiusAndTintColorAnimated(radius, mTintColor, animationTimeMs);
    }

    /**
     * Updates the tint color and aborts any current blur operations.
     * The applied transition will take the specified time.
     *
     * @param tintColor color to apply above the blur.
     * @param animationTimeMs the duration of the transition in ms
     */
    public void applyTintColorAnimated(int tintColor, long animationTimeMs) {
        applyBlurRadiusAndTintColorAnimated(mBlurRadius, tintColor, animationTimeMs);
    }

    /**
     * Updates the blurring radius and tint color and aborts any current blur operations.
     * The applied transition will take the specified time.
     *
     * @param blurRadius     the blurring radius (0 to 25)
     * @param tintColor      color to apply above the blur.
     * @param animationTimeMs the duration of the transition in ms
     */
    public void applyBlurRadiusAndTintColorAnimated(final int blurRadius, final int tintColor, long animationTimeMs) {
        assertBlurRadius(blurRadius);
        // Ending the previous animation first makes its final values the start point of this one.
        stopAnimation();

        // Setup animator
        mRadiusChangeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mRadiusChangeAnimator.setDuration(animationTimeMs);
        // Listener clears mRadiusChangeAnimator once this animation ends or is cancelled.
        mRadiusChangeAnimator.addListener(mAnimationListener);
        mRadiusChangeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Start values are captured when the listener is built, before start(), from the
            // current radius and tint.
            final int mStartingBlurRadius = mBlurRadius;
            final int mTargetBlurRadius = blurRadius;
            final int mStartingTintColor = mTintColor;
            final int mTargetTintColor = tintColor;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = animation.getAnimatedFraction();

                // With start 0, target 20 and t = 0.5 this gives a radius of 10, subject to
                // MathUtil.lerp's rounding.
                int r = MathUtil.lerp(mStartingBlurRadius, mTargetBlurRadius, t);

                ArgbEvaluator argbEvaluator = new ArgbEvaluator();
                // Interpolates each ARGB channel separately, so alpha fades as well as the color.
                int c = (Integer) argbEvaluator.evaluate(t, mStartingTintColor, mTargetTintColor);

                setTintColor(c);
                setBlurRadiusInternal(r);
            }
        });

        mRadiusChangeAnimator.start();
    }

    private void setBlurRadiusInternal(int blurRadius) {
        // Skips the BlurringView call when the radius is unchanged, which happens on many
        // animation frames.
        if (mBlurRadius != blurRadius) {
            mBlurRadius = blurRadius;
            mBlurringView.setBlurRadius(blurRadius);
        }
    }

    private void assertBlurRadius(int blurRadius) {
        // Rejects values outside 0..25 before any animation or state change happens.
        if (blurRadius < 0 || blurRadius > DEFAULT_BLUR_RADIUS) {
            throw new IllegalArgumentException("blurRadius must be 0 <= r <= " + DEFAULT_BLUR_RADIUS);
        }
    }

    // Animations
    // ======================================================================================
    private void stopAnimation() {
        if (mRadiusChangeAnimator != null) {
            // end() fires onAnimationEnd, which already nulls the field; the extra null here is
            // harmless.
            mRadiusChangeAnimator.end();
            mRadiusChangeAnimator = null;
        }
    }

    private void cancelAnimation() {
        if (mRadiusChangeAnimator != null) {
            mRadiusChangeAnimator.cancel();
            mRadiusChangeAnimator = null;
        }
    }
}
