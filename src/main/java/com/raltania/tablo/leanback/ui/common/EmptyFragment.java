/*
 * Shows an EmptyFragmentView whose title and message travel in the fragment's argument Bundle.
 * create() packs them in, and onViewCreated copies them into the view once it exists.
 */
package com.raltania.tablo.leanback.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The Empty Fragment displays a simple title and message.
 */
public class EmptyFragment extends Fragment {

    /**
     * The keys are public, so callers can also build their own argument Bundle with them.
     */
    public static final String ARGS_KEY_MESSAGE = "com.raltania.tablo.ui.common.ErrorMessage";
    public static final String ARGS_KEY_TITLE = "com.raltania.tablo.ui.common.ErrorTitle";

    private EmptyFragmentView mView;

    /**
     * The public no-argument constructor lets the framework recreate the fragment; the texts come
     * back through the saved arguments, not through constructor parameters.
     */
    public EmptyFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is built in code, so the inflater's context is the only input used and the
        // container is ignored.
        mView = new EmptyFragmentView(inflater.getContext());
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, or with a null title or message, the layout's own text stays in
        // place; for example, create(null, "Hi") sets only the message.
        if (bundle != null) {
            String title = bundle.getString(ARGS_KEY_TITLE);
            String message = bundle.getString(ARGS_KEY_MESSAGE);
            if (title != null) mView.setTitleText(title);
            if (message != null) mView.setMessageText(message);
        }
    }

    /**
     * putString also stores null values; they read back as null and are skipped in onViewCreated.
     */
    private static Bundle createArguments(String title, String message) {
        final Bundle bundle = new Bundle();
        bundle.putString(ARGS_KEY_TITLE, title);
        bundle.putString(ARGS_KEY_MESSAGE, message);
        return bundle;
    }

    /**
     * Create an {@link EmptyFragment} with both a title and a message
     *
     * @param title   The title
     * @param message The message; HTML formatting will be applied
     * @return An EmptyFragment
     */
    public static EmptyFragment create(String title, String message) {
        final EmptyFragment fragment = new EmptyFragment();
        fragment.setArguments(createArguments(title, message));
        return fragment;
    }
}
