/*
 * Shows a loading-screen fragment whose title, background colour and initial-focus choice come
 * from its argument Bundle. The static createArguments overloads build that Bundle, and the create
 * overloads attach it to a new instance. onCreateView inflates a LoadingFragmentView and applies
 * each argument it finds, and onResume then requests focus when the stored flag is set. A missing
 * key, or no arguments at all as with create(), leaves the layout's default for that setting.
 */
package com.raltania.tablo.leanback.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.raltania.tablo.leanback.R;

public class LoadingFragmentLeanback extends Fragment
{
    public static final String ARGS_KEY_TITLE = "com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback.title";
    public static final String ARGS_KEY_BACKGROUND_COLOR = "com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback.backgroundColor";
    public static final String ARGS_KEY_SHOULD_REQUEST_FOCUS = "com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback.shouldRequestFocus";

    private static final int LAYOUT_RESOURCE_ID = R.layout.leanback_fragment_loading;

    /**
     * Stays false unless the arguments carry the focus key. It is set during onCreateView and read
     * in onResume, so it is settled before the fragment resumes.
     */
    private boolean mShouldRequestFocus = false;

    private LoadingFragmentView mView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The layout's root must be a LoadingFragmentView, otherwise this cast throws
        // ClassCastException.
        mView = (LoadingFragmentView) inflater.inflate(LAYOUT_RESOURCE_ID, container, false);

        // Each apply step dereferences mView, so they run only after inflation; each reads
        // getArguments() directly and skips any key that is absent.
        applyTitleFromArgs();
        applyBackgroundColorFromArgs();
        applyShouldRequestFocus();

        return mView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mShouldRequestFocus)
        {
            // Focus is requested on the root view, whose LoadingFragmentView override tries the
            // progress bar before the default descendant search.
            getView().requestFocus();
        }
    }

    /**
     * Public, but it dereferences mView, so it may only be called once onCreateView has run. The
     * colour is the int stored by createArguments; with the key absent the layout's own background
     * stays.
     */
    public void applyBackgroundColorFromArgs()
    {
        final Bundle args = getArguments();
        if (args != null && args.containsKey(ARGS_KEY_BACKGROUND_COLOR))
        {
            final int backgroundColor = args.getInt(ARGS_KEY_BACKGROUND_COLOR);
            mView.setBackgroundColor(backgroundColor);
        }
    }

    private void applyTitleFromArgs()
    {
        final Bundle args = getArguments();
        if (args != null && args.containsKey(ARGS_KEY_TITLE))
        {
            final String title = args.getString(ARGS_KEY_TITLE);
            mView.setTitle(title);
        }
    }

    private void applyShouldRequestFocus()
    {
        final Bundle args = getArguments();
        if (args != null && args.containsKey(ARGS_KEY_SHOULD_REQUEST_FOCUS))
        {
            // The false default applies only when the stored value is not a boolean, because the
            // key is already known to be present here.
            mShouldRequestFocus = args.getBoolean(ARGS_KEY_SHOULD_REQUEST_FOCUS, false);
        }
    }

    public static Bundle createArguments(@NonNull final String title)
    {
        final Bundle args = new Bundle();
        args.putString(ARGS_KEY_TITLE, title);
        return args;
    }

    public static Bundle createArguments(@NonNull final String title, @ColorInt final int backgroundColor)
    {
        final Bundle args = new Bundle();
        args.putString(ARGS_KEY_TITLE, title);
        args.putInt(ARGS_KEY_BACKGROUND_COLOR, backgroundColor);
        return args;
    }

    public static Bundle createArguments(@NonNull final String title, final boolean shouldRequestFocus)
    {
        final Bundle args = new Bundle();
        args.putString(ARGS_KEY_TITLE, title);
        args.putBoolean(ARGS_KEY_SHOULD_REQUEST_FOCUS, shouldRequestFocus);
        return args;
    }

    public static Bundle createArguments(@NonNull final String title, @ColorInt final int backgroundColor,
            final boolean shouldRequestFocus)
    {
        final Bundle args = new Bundle();
        args.putString(ARGS_KEY_TITLE, title);
        args.putInt(ARGS_KEY_BACKGROUND_COLOR, backgroundColor);
        args.putBoolean(ARGS_KEY_SHOULD_REQUEST_FOCUS, shouldRequestFocus);
        return args;
    }

    public static LoadingFragmentLeanback create()
    {
        return new LoadingFragmentLeanback();
    }

    public static LoadingFragmentLeanback create(@NonNull final String title)
    {
        return create(createArguments(title));
    }

    public static LoadingFragmentLeanback create(@NonNull final String title, @ColorInt final int backgroundColor)
    {
        return create(createArguments(title, backgroundColor));
    }

    public static LoadingFragmentLeanback create(@NonNull final String title, final boolean shouldRequestFocus)
    {
        return create(createArguments(title, shouldRequestFocus));
    }

    public static LoadingFragmentLeanback create(@NonNull final String title, @ColorInt final int backgroundColor,
            final boolean shouldRequestFocus)
    {
        return create(createArguments(title, backgroundColor, shouldRequestFocus));
    }

    /**
     * Every other create overload ends here. A fragment built by create() has no arguments at all,
     * which each apply method treats as all defaults.
     */
    public static LoadingFragmentLeanback create(@NonNull final Bundle arguments)
    {
        final LoadingFragmentLeanback fragment = new LoadingFragmentLeanback();
        fragment.setArguments(arguments);
        return fragment;
    }
}
