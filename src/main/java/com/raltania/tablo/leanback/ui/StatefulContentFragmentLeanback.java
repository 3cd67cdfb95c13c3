/*
 * Defines, inside an abstract deprecated base for ContentFragmentLeanback, a small ViewState
 * hierarchy whose four final subclasses each wrap the fragment for one screen state: content,
 * error, loading or empty. Each state only carries a fragment reference and returns it from
 * getFragment; nothing here adds or swaps fragments.
 */
package com.raltania.tablo.leanback.ui;

import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;

/**
 * Base class for {@link ContentFragmentLeanback}s that show one of several
 * fragment states: content, error, loading or empty.
 */
@Deprecated
public abstract class StatefulContentFragmentLeanback extends com.raltania.tablo.leanback.ui.common.ContentFragmentLeanback {
    private static final String TAG = "StatefulContentFragLB";
    /**
     * Callers pick a subclass and read its fragment through getFragment, which is typed as plain
     * Fragment whatever subtype is wrapped.
     */
    protected abstract static class ViewState {
        public abstract Fragment getFragment();

        /**
         * Unchecked cast to whatever subtype the caller's assignment expects; because of erasure a
         * wrong choice fails with ClassCastException at the caller, not inside this method.
         */
        public <T extends ViewState> T cast() {
            //noinspection unchecked
            return (T)this;
        }

        public static final class Content extends ViewState {
            private final Fragment mContentFragment;
            public Content(Fragment contentFragment) {
                mContentFragment = contentFragment;
            }

            @Override
            public Fragment getFragment() {
                return mContentFragment;
            }
        }

        public static final class Error extends ViewState {
            private final ErrorFragment mErrorFragment;
            public Error(ErrorFragment errorFragment) {
                mErrorFragment = errorFragment;
            }

            @Override
            public Fragment getFragment() {
                return mErrorFragment;
            }
        }

        public static final class Loading extends ViewState {
            private final LoadingFragmentLeanback mLoadingFragment;
            public Loading(LoadingFragmentLeanback loadingFragment) {
                mLoadingFragment = loadingFragment;
            }

            @Override
            public Fragment getFragment() {
                return mLoadingFragment;
            }
        }

        public static final class Empty extends ViewState {
            private final Fragment mPlaceholderFragment;
            /**
             * With no argument the placeholder is null, so getFragment returns null and callers
             * must handle an empty state that has no fragment.
             */
            public Empty() {
                mPlaceholderFragment = null;
            }

            public Empty(Fragment placeholderFragment) {
                mPlaceholderFragment = placeholderFragment;
            }

            @Override
            public Fragment getFragment() {
                return mPlaceholderFragment;
            }
        }
    }
}
