/*
 * Wraps a window and one of its views: the constructor registers a system UI visibility listener
 * on the view that turns each change into a show or hide call on the listener set later, and
 * setKeepScreenOn adds or clears the window's keep-screen-on flag.
 */
package com.raltania.tablo.ui.common;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Follows the system UI visibility of a window and tells the listener before the player's own
 * UI should follow it; also keeps the screen on while asked to.
 */
public class UiVisibilityDelegate {

    public interface OnVisibilityChangeListener {
        void willShowSystemUi();

        void willHideSystemUi();
    }

    private final Window mWindow;
    private final View mView;
    private OnVisibilityChangeListener mListener;

    @SuppressWarnings("deprecation")
    public UiVisibilityDelegate(Window window, View view) {
        mWindow = window;
        mView = view;
        mView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Changes that arrive before a listener is set are dropped, not replayed later.
                if (mListener == null) {
                    return;
                }
                // Only the hide-navigation bit decides; with navigation shown, the change counts
                // as showing the system UI whatever the other flags.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    mListener.willShowSystemUi();
                } else {
                    mListener.willHideSystemUi();
                }
            }
        });
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        mListener = listener;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
