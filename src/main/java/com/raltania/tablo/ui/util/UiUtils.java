/*
 * Static helpers for Android UI code: main-thread checks, finding the hosting Activity, hiding the
 * soft keyboard, dp/sp conversions, searching and editing the view tree, packing and unpacking
 * colors, and reading animation scales gated by platform features. The class holds no state. The
 * color helpers share one layout, a four-element array with alpha at index 0 and red, green, blue
 * at 1 to 3. intToARGB splits a color into that array and argbToInt packs it back, which lets
 * argbWithAlpha and interpolateColor work channel by channel. getAlphaAnimationScale builds on
 * getAnimationScale, so both platform features must be present for a nonzero result.
 */
package com.raltania.tablo.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import com.raltania.common.platform.Platform;
import com.raltania.common.platform.PlatformFeature;
import com.raltania.common.utils.MathUtil;
import com.raltania.tablo.ui.exceptions.CalledFromWrongThreadException;
import com.raltania.tablo.viewmodel.action.VMAction0;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;

/**
 * Container for static, UI related utilities.
 */
public final class UiUtils
{
    public static boolean isMainThread()
    {
        // Compares thread objects rather than looper instances, so it works from threads that have
        // no Looper of their own.
        return Looper.getMainLooper().getThread().equals(Thread.currentThread());
    }

    public static void throwIfNotMainThread()
    {
        if (!isMainThread()) {
            // The current thread's description is added to the message so the offending caller can
            // be identified from the crash.
            throw new CalledFromWrongThreadException(
                    "Must only be called from main thread. "
                            + "(thread=" + Thread.currentThread() + ")");
        }
    }

    public static boolean isAttachedToActivity(View view)
    {
        return getActivity(view) != null;
    }

    public static Activity getActivity(View view)
    {
        Context context = view.getContext();
        // A view's context may be wrapped several times, for example by a theme wrapper, so each
        // base context is unwrapped until an Activity appears. If the chain ends in a context that
        // is not a ContextWrapper, the result is null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public static boolean dismissInputMethodIfNeeded(Activity activity)
    {
        View currentFocus = activity.getWindow().getCurrentFocus();
        // Returns true whenever the window has a focused view, even if no keyboard was showing.
        // With nothing focused there is no window token to pass, so the call is skipped.
        if (currentFocus != null) {
            InputMethodManager imm =
                    (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    public static void dismissInputMethodIfNeeded(View v)
    {
        InputMethodManager imm =
                (InputMethodManager)v.getContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
        // Uses the given view's window token, so the view must be attached for the keyboard to be
        // hidden.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static int convertDpToPixel(Context context, int dp)
    {
        Resources res = context.getResources();

        // Rounds to the nearest pixel, for example 10 dp at density 2.625 gives 26.25, which
        // rounds to 26.
        return Math.round(dp * res.getDisplayMetrics().density);
    }

    public static int convertDpToPixel(Context context, float dp)
    {
        Resources res = context.getResources();

        return Math.round(dp * res.getDisplayMetrics().density);
    }

    public static float convertPixelToSp(Context context, float pixelValue)
    {
        Resources res = context.getResources();

        // Uses scaledDensity so the user's font size setting is divided out, not just screen
        // density.
        return pixelValue / res.getDisplayMetrics().scaledDensity;
    }

    public static float convertSpToPixel(Context context, int spValue)
    {
        Resources res = context.getResources();

        // Math.round returns a whole number that is widened back to float, for example 14 sp at
        // scaledDensity 1.3 gives 18.2, which is returned as 18.0.
        return Math.round(spValue * res.getDisplayMetrics().scaledDensity);
    }

    public static View getFocusedViewFrom(View view)
    {
        // Follows the chain of focused children down to the deepest focused view. A group with no
        // focused child is returned only if it holds focus itself; otherwise the code falls
        // through and the final check returns null.
        if (view instanceof ViewGroup) {
            View focusedChild = ((ViewGroup)view).getFocusedChild();
            if (focusedChild != null) {
                return getFocusedViewFrom(focusedChild);
            }
            else if (view.isFocused()) {
                return view;
            }
        }

        if (view != null && view.isFocused()) {
            return view;
        }

        return null;
    }

    @Deprecated
    public static boolean isViewChildOf(View child, ViewParent possibleParent)
    {
        // Walks up through ViewGroup parents and compares each one by identity with
        // possibleParent.
        return ViewUtil.isViewChildOf(child, possibleParent);
    }

    public static void replaceViewWithView(View oldView, View newView)
    {
        ViewGroup parentViewGroup = (ViewGroup)oldView.getParent();
        // The index is read before removal so the new view takes the same slot. The old view must
        // have a ViewGroup parent, and the new view must not already have one.
        int index = parentViewGroup.indexOfChild(oldView);

        // Reusing the old layout params keeps the size and margins without copying each field.
        newView.setLayoutParams(oldView.getLayoutParams());

        parentViewGroup.removeView(oldView);
        parentViewGroup.addView(newView, index);
    }

    public static <T extends ViewParent> T findParentWithType(View view, Class<?> parentViewClass)
    {
        if (view == null || parentViewClass == null) {
            return null;
        }

        ViewParent parent = view.getParent();
        if (parentViewClass.isInstance(parent)) {
            return (T)parent;
        }

        // The root of the hierarchy has a parent that is not a View.
        if (parent != null && !(parent instanceof View)) {
            return null;
        }

        // When parent is null, the recursive call receives null and returns null at the first
        // check, which ends the walk at a detached view.
        return findParentWithType((View)parent, parentViewClass);
    }

    public static float extractFloatResource(Resources resources, int id)
    {
        TypedValue typedValue = new TypedValue();
        // Passing true resolves references, so an alias resource is followed to the value it
        // points at.
        resources.getValue(id, typedValue, true);

        // Any other resource type is rejected, for example a dimension or an integer.
        if (typedValue.type != TypedValue.TYPE_FLOAT) {
            throw new IllegalArgumentException(
                    "The provided resource is not a float resource. "
                            + "Resource id as decimal index: " + id);
        }
        return typedValue.getFloat();
    }

    /**
     * Configures a view such that it's outline shape retains the same shape, while reporting an
     * alpha value to the system.
     *
     * @param alpha must be 0<=a<=1.
     */
    public static void applyTranslucentOutlineProvider(View view, final float alpha)
    {
        if (alpha < 0f || alpha > 1f) {
            throw new IllegalArgumentException("alpha must be 0 <= a <= 1");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The current provider is captured once and wrapped, so the outline keeps its shape
            // and only its alpha changes. Below Lollipop the call does nothing.
            final ViewOutlineProvider provider = view.getOutlineProvider();
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline)
                {
                    provider.getOutline(view, outline);
                    outline.setAlpha(alpha);
                }
            });
        }
    }

    public static int argbToInt(int[] argb)
    {
        int argbInt = 0;
        // XOR acts like OR here only because each channel is expected in 0..255 and the shifted
        // channels do not overlap. For example [255, 16, 32, 48] packs to 0xFF102030.
        argbInt = argbInt ^ (argb[0] << 24);
        argbInt = argbInt ^ (argb[1] << 16);
        argbInt = argbInt ^ (argb[2] << 8);
        argbInt = argb[3] ^ argbInt;
        return argbInt;
    }

    public static int argbWithAlpha(int color, int alpha)
    {
        int[] argb = intToARGB(color);
        argb[0] = alpha;
        return argbToInt(argb);
    }

    public static int argbWithAlpha(int color, float alpha)
        {
        // The product is truncated rather than rounded, so 0.5 becomes 127. Alpha is expected in
        // 0..1.
        return argbWithAlpha(color, (int)(alpha * 255f));
        }

    public static String argbToString(int color)
    {
        return "[" + Color.alpha(color) + ", " + Color.red(color) + ", " + Color.green(color) + ", "
                + Color.blue(color) + "]";
    }

    public static int interpolateColor(int color1, int color2, float progress)
    {
        int[] argb1 = intToARGB(color1);
        int[] argb2 = intToARGB(color2);
        int[] argbOut = new int[4];

        for (int i = 0; i < argbOut.length; i++) {
            // All four channels, alpha included, are interpolated separately, and each result is
            // repacked with argbToInt.
            argbOut[i] = MathUtil.lerp(argb1[i], argb2[i], progress);
        }

        return argbToInt(argbOut);
            }

    public static float getAlphaF(int color)
    {
        // Maps 0..255 onto 0..1, for example an alpha of 128 gives about 0.502.
        return ((float)Color.alpha(color)) / 255f;
    }

    public static int[] intToARGB(int color)
    {
            int[] argb = new int[4];

        // extract alpha, red, green, and blue values.
            argb[0] = (color >> 24) & 0xFF;
            // The mask after each arithmetic shift drops sign bits, so a color such as 0x80FF0000
            // yields alpha 128 rather than a negative value.
            argb[1] = (color >> 16) & 0xFF;
            argb[2] = (color >> 8) & 0xFF;
            argb[3] = (color >> 0) & 0xFF;

            return argb;
        }

    /**
     * Gets the global animation scale for this system.
     *
     * @return the animator duration scale, or 0 if the platform does not support fast
     * animations. Zero means that no animations should be used.
     */
    public static float getAnimationScale(Context context)
    {
        if (!Platform.currentPlatform().supportsFeature(PlatformFeature.FAST_ANIMATIONS)) {
            return 0.0F;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Defaults to 1.0 when the setting is absent, so normal speed is assumed.
            return Settings.Global.getFloat(context.getContentResolver(), Settings.Global
                    .ANIMATOR_DURATION_SCALE, 1.0F);
        }

        // Older releases read the same key from Settings.System, because Settings.Global did not
        // exist before API 17.
        return Settings.System.getFloat(context.getContentResolver(), Settings.Global
                .ANIMATOR_DURATION_SCALE, 1.0F);
    }

    /**
     * Retrieves the animation scale for alpha compositing.  This scale is the same as the global
     * animation scale unless the platform does not support fast alpha compositing, in which case
     * it returns 0.
     *
     * @return the animation scale. Zero means that no animations should be used.
     */
    public static float getAlphaAnimationScale(Context context)
    {
        if (Platform.currentPlatform().supportsFeature(PlatformFeature.FAST_ALPHA_COMPOSITING)) {
            // A nonzero value needs both fast alpha compositing and fast animations, since
            // getAnimationScale applies its own feature check.
            return getAnimationScale(context);
        }
        return 0.0F;
    }

    public static VMAction0<Void> createFinishActivityAction(final Activity activity)
    {
        // The lambda builds a new Completable each time it is called. finish runs on the main
        // thread only when that Completable is subscribed, and the lambda keeps a strong reference
        // to the activity.
        return VMAction0.createFromCompletable(
                () -> Completable.fromRunnable(activity::finish).subscribeOn(
                        AndroidSchedulers.mainThread()));
    }
}
