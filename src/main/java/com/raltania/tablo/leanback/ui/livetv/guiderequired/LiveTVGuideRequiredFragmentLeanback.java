/*
 * Adds one behaviour to the base guide-required screen: a back press moves focus to the nearest
 * focusable view on the left. The listener installed after the base view is created reports the
 * press as handled only if that view accepts focus, and it is cleared when the view is destroyed.
 */
package com.raltania.tablo.leanback.ui.livetv.guiderequired;

import android.os.Bundle;
import android.view.View;

import com.raltania.tablo.leanback.ui.guiderequired.GuideRequiredFragmentLeanback;
import com.raltania.tablo.leanback.ui.guiderequired.GuideRequiredView;
import com.raltania.tablo.ui.common.OnBackPressListener;

public class LiveTVGuideRequiredFragmentLeanback extends GuideRequiredFragmentLeanback {

    private GuideRequiredView mView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mView = getGuideRequiredView();
        mView.setOnBackPressListener(new OnBackPressListener() {
            @Override
            public boolean onBackPressed() {
                View next = mView.focusSearch(View.FOCUS_LEFT);
                // Returns false when nothing lies to the left or focus is refused, which leaves
                // the back press unhandled by this listener.
                return next != null && next.requestFocus();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mView != null) {
            mView.setOnBackPressListener(null);
        }
    }

}
