package com.raltania.tablo.ui.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.common.base.Optional;
import com.raltania.common.utils.MathUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

public final class ViewUtil
{
    /**
     * Keeps at most 10 views' animators, so an older view's animator may be evicted while still
     * animating. The cache holds strong references to the views until then.
     */
    private static LruCache<View, ValueAnimator> sVisibilityAnimators =
            new LruCache<>(10/* maxSize */);
//- Finding View/ViewParents

    public static boolean isViewChildOf(View view, ViewParent possibleParent)
    {
        // Returns true only if possibleParent is an ancestor, not the view itself. Recursion
        // continues only through ViewGroup parents.
        if (view != null && possibleParent != null) {
            ViewParent parent = view.getParent();
            if (parent == possibleParent) {
                return true;
            }
            else if (parent instanceof ViewGroup) {
                return isViewChildOf((View)parent, possibleParent);
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewGroup> T findFirstParentWithType(View from, Class<? extends T>
                                                                          type)
    {
        // The starting view itself is returned if it matches, unlike UiUtils.findParentWithType. A
        // null from or type throws.
        if (type.isAssignableFrom(from.getClass())) {
            return (T)from;
        }

        ViewParent viewGroup = from.getParent();
        // A non-View parent marks the root of the hierarchy, so the search ends there.
        if (viewGroup == null || !(viewGroup instanceof View)) {
            return null;
        }
        else {
            if (type.isAssignableFrom(viewGroup.getClass())) {
                return (T)viewGroup;
            }
            else {
                return findFirstParentWithType((View)viewGroup, type);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T findFirstParentWithInterface(
            View from,
            Class<? extends T> type)
    {
        // Same walk as findFirstParentWithType, but T is not bound to ViewGroup, so interfaces can
        // be matched.
        if (type.isAssignableFrom(from.getClass())) {
            return (T)from;
        }

        ViewParent viewGroup = from.getParent();
        if (viewGroup == null || !(viewGroup instanceof View)) {
            return null;
        }
        else {
            if (type.isAssignableFrom(viewGroup.getClass())) {
                return (T)viewGroup;
            }
            else {
                return findFirstParentWithInterface((View)viewGroup, type);
            }
        }
    }

//- Ui Feedback

    /**
     * Plays a view sound effect, if one is provided.
     *
     * @param optionalSound optional sound resource Id (should be one of the defined audio effect
     *                      constants for a view) to play
     *
     * @return true if the sound effect was played, false otherwise
     */
    public static boolean playOptionalSound(View view, Optional<Integer> optionalSound)
    {
        if (optionalSound.isPresent()) {
            view.playSoundEffect(optionalSound.get());
            return true;
        }
        else {
            return false;
        }
    }

//- Focus

    /**
     * Finds the first focusable direct child of a ViewGroup
     *
     * @param parentView the parent whose children are searched
     *
     * @return the first focusable child or null if none is found
     */
    public static View findFirstFocusableChild(ViewGroup parentView)
    {
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View child = parentView.getChildAt(i);
            if (isStrictlyFocusable(child)) {
                return child;
            }
        }
        return null;
    }

    public static View findFocusedChild(ViewGroup parentView)
    {
        View focusedChild = parentView.getFocusedChild();

        // A focused group with no focused child is itself the result.
        if (focusedChild == null && parentView.hasFocus()) {
            return parentView;
        }

        if (focusedChild == null) {
            return null;
        }
        else if (focusedChild instanceof ViewGroup) {
            // Recurses into focused groups so the deepest focused view is returned.
            return findFocusedChild((ViewGroup)focusedChild);
        }
        else {
            return focusedChild;
        }
    }

    public static boolean hasFocusableChild(ViewGroup parentView)
    {
        return findFirstFocusableChild(parentView) != null;
    }

    public static boolean isStrictlyFocusable(View view)
    {
        return isStrictlyFocusable(view, false /*considerDescendants*/);
    }

    public static boolean isStrictlyFocusable(View view, boolean considerDescendants)
    {
        return isStrictlyFocusable(view, considerDescendants, false /*allowDisabled*/);
    }

    /**
     * Checks if a view is focusable. The view must be visible, shown, enabled (unless
     * disabled views are allowed) and focusable.
     *
     * @param view - the view to check if focusable.
     * @param considerDescendants - if true, then {@link View#hasFocusable()} is used, so
     *                              focusable descendants are accounted for.
     * @param allowDisabled - if {@code true} then a disabled view may be considered focusable
     *                        as long as it is otherwise focusable.
     *
     * @return true if the view can be focusable, false otherwise.
     */
    public static boolean isStrictlyFocusable(View view, boolean considerDescendants,
            boolean allowDisabled)
    {
        boolean isVisible = false;
        // Every check requires VISIBLE on the view itself. isShown additionally covers its
        // ancestors.
        if (isVisible(view)) {
            // Checks whether the view and all of its ancestors are visible.
            boolean allFocusable = view.isShown();

            // Checks whether this view is enabled.
            if (allFocusable && !allowDisabled) {
                allFocusable &= view.isEnabled();
            }

            // Checks whether this view (or, if considering descendants, one of them) is
            // focusable.
            allFocusable &= considerDescendants ? view.hasFocusable() : view.isFocusable();

            isVisible = allFocusable;
        }
        return isVisible;
    }

    /**
     * Convenience method to determine whether the provided view is horizontal
     * focus search direction (i.e. View.FOCUS_RIGHT, View.FOCUS_LEFT,
     * View.FOCUS_FORWARD, View.FOCUS_BACKWARD).
     */
    public static boolean isHorizontalFocusDirection(int direction)
    {
        return direction == View.FOCUS_RIGHT
                || direction == View.FOCUS_LEFT
                || direction == View.FOCUS_FORWARD
                || direction == View.FOCUS_BACKWARD;
    }

    /**
     * Convenience method to determine whether the provided view is vertical
     * focus search direction (i.e. View.FOCUS_UP, View.FOCUS_DOWN).
     */
    public static boolean isVerticalFocusDirection(int direction)
    {
        return direction == View.FOCUS_UP || direction == View.FOCUS_DOWN;
    }

    /**
     * Accepts a focus direction and returns either -1 or 1
     * (corresponding to UP or DOWN / LEFT or RIGHT respectively).
     * This method should not be used for FORWARD/BACKWARD focus
     * movement.
     */
    public static int focusDirectionSignum(int direction)
    {
        if (isVerticalFocusDirection(direction)) {
            // FOCUS_DOWN gives 1 and FOCUS_UP gives -1. Any direction other than RIGHT or FORWARD,
            // including unknown values, gives -1.
            return direction == View.FOCUS_DOWN ? 1 : -1;
        }
        else {
            return (direction == View.FOCUS_RIGHT || direction == View.FOCUS_FORWARD) ? 1 : -1;
        }
    }

    /**
     * Utility to reconcile a desired size with constraints imposed
     * by a MeasureSpec.  Will take the desired size, unless a different size
     * is imposed by the constraints.
     *
     * @param size How big the view wants to be
     * @param measureSpec Constraints imposed by the parent
     * @return The resolved size.
     */
    public static int getSaneDefaultSize(int size, int measureSpec)
    {
        int result = size;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case View.MeasureSpec.UNSPECIFIED:
                result = size;
                break;
            case View.MeasureSpec.AT_MOST:
                // Under AT_MOST the desired size is capped, e.g. size 300 with spec 200 gives 200.
                result = Math.min(size, specSize);
                break;
            case View.MeasureSpec.EXACTLY:
                // Fall through
            default:
                // EXACTLY and unknown modes both take the spec size.
                result = specSize;
        }
        return result;
    }

//- Visibility

    public static boolean isVisible(View view)
    {
        return hasVisibility(view, View.VISIBLE);
    }

    public static boolean hasVisibility(View view, int visibility)
    {
        return view.getVisibility() == visibility;
    }

    /**
     * See {@link #updateViewVisibility(View, int, boolean)}.
     */
    public static Observable<Void> updateViewVisibility(View view, int target)
    {
        return updateViewVisibility(view, target, false /*animate*/, null);
    }

    /**
     * See {@link #updateViewVisibility(View, int, boolean, Runnable)}.
     */
    public static Observable<Void> updateViewVisibility(
        View view,
        int target,
        boolean animate)
        {
        return updateViewVisibility(view, target, animate, null);
        }

    /**
     * Updates the view's visibility on the main thread, animating the change if requested.
     */
    public static Observable<Void> updateViewVisibility(
        final View view,
        final int target,
        final boolean animate,
        final Runnable completionHandler)
    {
        // Nothing happens until subscription. The change then runs on the main thread. The
        // completion handler is used only when animating.
        Observable<Void> observable = Observable
                .<Void>fromRunnable(() -> {
                    if (!animate) {
                        view.setVisibility(target);
                    }
                    else {
                        animateUpdateViewVisibility(view, target, completionHandler);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread());

        return observable;
    }

    /**
     * Animates the view's alpha from one to zero if hidden, or from zero to one if shown.
     */
    public static void animateUpdateViewVisibility(View view, int visibility)
    {
        animateUpdateViewVisibility(view, visibility, null);
    }

    /**
     * @param completionHandler runnable to be called on completion of the animation. Will be
     *                          called on the UI thread.
     */
    public static void animateUpdateViewVisibility(View view, int visibility,
        Runnable completionHandler)
    {
        // Skipped when the view already has the target visibility and no fade is running, and any
        // other value is ignored. Hiding always starts from alpha 1 and showing from 0. The
        // completion handler is passed on; it is not run when the call returns early.
        ValueAnimator runningAnimator = sVisibilityAnimators.get(view);
        if (visibility == view.getVisibility()
                && (runningAnimator == null || !runningAnimator.isRunning())) {
            return;
        }
        int finalAlpha = 1;
        switch (visibility) {
            case View.VISIBLE: {
                animateShowView(view, 0f, visibility, completionHandler);
                break;
            }
            case View.INVISIBLE:
            case View.GONE: {
                animateHideView(view, (float)finalAlpha, visibility, completionHandler);
                break;
            }
        }
    }

    /**
     * Animates the view's alpha depending on which visibilty is provided.
     * (INVISBLE|GONE) = alpha from value -> 0f. VISIBLE = alpha from value -> 1f.
     * @param completionHandler runnable to be called on completion of the
     *                          animation. Will be called on the UI thread.
     */
    public static void animateUpdateViewVisibility(View view, float from,
            int finalVisibility, Runnable completionHandler)
    {
        // Starts from the given alpha instead of a fixed one. An unchanged visibility returns
        // without calling the handler.
        if (finalVisibility == view.getVisibility()) {
            return;
        }
        switch (finalVisibility) {
            case View.VISIBLE: {
                animateShowView(view, from, finalVisibility, completionHandler);
                break;
            }
            case View.INVISIBLE:
            case View.GONE: {
                animateHideView(view, from, finalVisibility, completionHandler);
                break;
            }
        }
    }

    private static void animateHideView(final View view, final float from, final int finalVisibility,
        final Runnable completionHandler)
    {
        // Any running animator for this view is cancelled first, so two fades never fight over
        // alpha.
        ValueAnimator animator = ViewUtil.visibilityAnimatorForView(view, true /*cancelRunning*/);
        // Made visible first so the fade-out can be seen. The target visibility is applied only
        // when the fraction reaches 1.
        view.setVisibility(View.VISIBLE);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float fraction = animation.getAnimatedFraction();
                float alpha = MathUtil.lerp(from, 0.0F, fraction);
                view.setAlpha(alpha);
                if (fraction >= 1) {
                    view.setVisibility(finalVisibility);
                    // Removed from the cache at completion so the next call creates a fresh
                    // animator, and listeners do not pile up.
                    ViewUtil.sVisibilityAnimators.remove(view);

                    if (completionHandler != null) {
                        completionHandler.run();
                    }
                }
            }
        });
        animator.start();
    }

    private static void animateShowView(final View view, final float from, final int finalVisibility,
        final Runnable completionHandler)
    {
        ValueAnimator animator = ViewUtil.visibilityAnimatorForView(view, true /*cancelRunning*/);
        // Made visible before the first frame so the fade-in is drawn.
        view.setVisibility(View.VISIBLE);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float fraction = animation.getAnimatedFraction();
                float alpha = MathUtil.lerp(from, 1.0F, fraction);
                view.setAlpha(alpha);
                if (fraction >= 1) {
                    view.setVisibility(finalVisibility);
                    ViewUtil.sVisibilityAnimators.remove(view);

                    if (completionHandler != null) {
                        completionHandler.run();
                    }
                }
            }
        });
        animator.start();
    }

    private static ValueAnimator visibilityAnimatorForView(View view, boolean cancelRunning)
    {
        ValueAnimator animator = sVisibilityAnimators.get(view);
        if (cancelRunning && animator != null && animator.isRunning()) {
            animator.cancel();
            // Listeners are removed along with the cancel, so the old animation's completion logic
            // cannot fire later.
            animator.removeAllUpdateListeners();
            animator = null;
        }

        if (animator == null) {
            // A fresh animator from 0 to 1 is the fraction source. The alpha range is applied in
            // the listeners.
            animator = ValueAnimator.ofFloat(0.0F, 1.0F);
            sVisibilityAnimators.put(view, animator);
        }

        return animator;
    }

    public static class VisibilityToggleAnimatorListener extends AnimatorListenerAdapter
    {
        private View mTarget;
        private boolean mMakeVisible;

        public VisibilityToggleAnimatorListener(View target, boolean makeVisible)
        {
            mTarget = target;
            mMakeVisible = makeVisible;
        }

        public void onAnimationStart(Animator animation)
        {
            // Shows the view at animation start and, when hiding, makes it INVISIBLE at the end,
            // keeping its layout space.
            if (mMakeVisible) {
                mTarget.setVisibility(View.VISIBLE);
            }
            super.onAnimationStart(animation);
        }

        public void onAnimationEnd(Animator animation)
        {
            if (!mMakeVisible) {
                mTarget.setVisibility(View.INVISIBLE);
            }
            super.onAnimationEnd(animation);
        }
    }
}
