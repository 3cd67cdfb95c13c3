package com.raltania.tablo.leanback;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;

/** Steps the TV job tests share: start the app to the recorder's menu, find shown fragments, press OK. */
public final class TvJobs {

    private TvJobs() {}

    /** LaunchActivity → ActivityLeanback; the lone stand-in recorder is chosen and its menu shown. */
    public static FragmentActivity launchToMenu() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        // runUntil reports a timeout by returning false, so the failure has to be raised here.
        if (!AppRun.runUntil(() -> TvScreens.shown(activity.getSupportFragmentManager(), MenuFragmentLeanback.class) != null, 60_000)) {
            throw new AssertionError("the menu did not open");
        }
        return activity;
    }

    /** The nearest ancestor (or the view) of this type. */
    public static <T extends View> T up(View view, Class<T> type) {
        while (!type.isInstance(view)) view = (View) view.getParent();
        // Precondition: the view must sit inside a T. With no match, the walk reaches the window
        // root and the cast or getParent above fails.
        return type.cast(view);
    }

    /** The remote's OK key on the focused view. */
    public static void pressOk(View view) {
        // Focus comes first so the key goes to this view, and DOWN then UP makes a whole press of
        // the OK key.
        view.requestFocus();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
    }
}
