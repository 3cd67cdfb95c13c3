package com.raltania.tablo.leanback.ui.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltania.tablo.leanback.ui.common.LoadingFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.LoadingFragmentView;
import com.raltania.tablo.ui.common.OnBackPressListener;

/**
 * A {@link LoadingFragmentLeanback} implementation that moves focus to the view on the left
 * of its progress view when the user presses back.
 */
public final class MenuContentLoadingFragment extends LoadingFragmentLeanback {

    private LoadingFragmentView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the superclass always inflates a LoadingFragmentView; any other view
        // type throws ClassCastException here.
        mView = (LoadingFragmentView) super.onCreateView(inflater, container, savedInstanceState);
        mView.setOnBackPressListener(new OnBackPressListener() {
            @Override
            public boolean onBackPressed() {
                // Back moves focus to whatever lies to the left, which is the menu options inside
                // MenuFragmentView. If no view lies to the left, the press is not consumed.
                View next = mView.focusSearch(View.FOCUS_LEFT);
                return next != null && next.requestFocus();
            }
        });
        return mView;
    }

    @Override public void onDestroyView() {
        // Clears the listener before the view goes away so the anonymous listener no longer holds
        // this fragment through mView.
        mView.setOnBackPressListener(null);
        super.onDestroyView();
    }
}
