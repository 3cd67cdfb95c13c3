/*
 * Replaces each progress change with a short decelerating ObjectAnimator on the bar's progress,
 * over a range of 0 to 10,000 that every constructor sets through init.
 */
package com.raltania.tablo.ui.common;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

/**
 * Progress bar that moves smoothly to each new progress value.
 */
public class SmoothProgressBar extends ProgressBar {
    /**
     * Fine steps, so the animation shows no visible jumps.
     */
    private static final int MAX = 10_000;
    private static final long ANIMATION_DURATION_MS = 300;

    private ObjectAnimator mAnimator;

    public SmoothProgressBar(Context context) {
        super(context);
        init();
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setIndeterminate(false);
        setMax(MAX);
    }

    /**
     * Animates to the given progress, a fraction from 0 to 1.
     */
    public void setProgressAnimated(float progress) {
        // Clamps the fraction to 0..1 and scales it; for example, 0.25 becomes 2500 and 1.7
        // becomes 10000.
        int target = Math.round(Math.max(0f, Math.min(1f, progress)) * MAX);
        if (mAnimator != null) {
            // Cancelling first stops an older animation from writing progress; the new one starts
            // from wherever the bar stands now.
            mAnimator.cancel();
        }
        // The "progress" property is reached through ProgressBar's getProgress and setProgress by
        // name.
        mAnimator = ObjectAnimator.ofInt(this, "progress", getProgress(), target);
        mAnimator.setDuration(ANIMATION_DURATION_MS);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.start();
    }
}
