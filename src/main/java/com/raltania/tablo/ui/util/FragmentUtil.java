package com.raltania.tablo.ui.util;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;

import timber.log.Timber;

public final class FragmentUtil {
    private FragmentUtil() {}

    /**
     * Finds a fragment in a fragment hierarchy that is of a given type.
     * @param currentFragment The fragment to start a search at.
     * @param clazz The type that we want to find.
     * @param <T> The type of fragment we are trying to find.
     * @return The nearest fragment, starting with currentFragment and walking up its parents,
     *         that is of the desired type, or null if there is none.
     */
    @Nullable
    public static <T extends Fragment> T findParentFragment(Fragment currentFragment, Class<T> clazz) {
        T typedFragment;
        // The check is on the runtime class, so subclasses of clazz match and the starting
        // fragment itself can be returned.
        if (clazz.isAssignableFrom(currentFragment.getClass())) {
            typedFragment = (T)currentFragment;
        } else {
            Fragment parentFragment = currentFragment.getParentFragment();
            if (parentFragment != null) {
                // Recursion depth equals the nesting depth of the fragments.
                typedFragment = findParentFragment(parentFragment, clazz);
            } else {
                typedFragment = null;
            }
        }
        return typedFragment;
    }

    /**
     * Determines the duration of the fragment's next animation by reading the private
     * mNextAnim property of Fragment via reflection.
     *
     * @param fragment An instance of the Fragment
     * @param defaultDuration the default duration to return if we are unable to extract the animation
     *                        duration.
     * @return The extracted or default results
     */
    public static long getNextAnimationDuration(Fragment fragment, long defaultDuration) {
        try {
            Class<?> fragmentClass = Fragment.class;
            // Reads the private field by name, so a Fragment library that renames or removes it
            // throws here and falls back to defaultDuration.
            Field nextAnimationField = fragmentClass.getDeclaredField("mNextAnim");
            nextAnimationField.setAccessible(true);
            int nextAnimation = nextAnimationField.getInt(fragment);
            // A field value of 0 (no animation) makes loadAnimation throw, which is caught and
            // yields defaultDuration.
            Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), nextAnimation);
            return animation != null ? animation.getDuration() : defaultDuration;
        } catch (Exception e) {
            Timber.w("Unable to load next animation from parent.", e);
            return defaultDuration;
        }
    }
}
