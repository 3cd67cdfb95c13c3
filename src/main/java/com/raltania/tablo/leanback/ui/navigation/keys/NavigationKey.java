package com.raltania.tablo.leanback.ui.navigation.keys;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;

/**
 * A parcelable description of a screen that can rebuild its fragment after being restored.
 */
public interface NavigationKey extends Parcelable {
    /**
     * Creates and returns the {@link Fragment} this {@code NavigationKey} represents.
     */
    Fragment createFragment();

    /**
     * The tag to identify the given {@link Fragment} uniquely in the back stack.
     */
    String getFragmentTag();
}
