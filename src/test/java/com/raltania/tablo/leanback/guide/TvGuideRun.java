package com.raltania.tablo.leanback.guide;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.leanback.ui.ActivityLeanback;
import com.raltania.tablo.leanback.ui.guide.showdetails.airinglist.GuideAiringListView;
import com.zhuinden.simplestack.Backstack;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
import com.raltania.tablo.leanback.ui.menu.MenuOptionsView;
import com.raltania.tablo.leanback.ui.tablomanagement.TabloManagerFragmentLeanback;

import org.robolectric.shadows.ShadowLog;

/** The start on a TV up to the recorder's menu, and finding and tapping text on the screen. */
public final class TvGuideRun {

    final FragmentActivity activity;
    public final View screen;

    private TvGuideRun(FragmentActivity activity) {
        this.activity = activity;
        this.screen = activity.getWindow().getDecorView();
    }

    /** Launches the app, chooses the stand-in recorder and waits for the menu. */
    public static TvGuideRun toMenu(AppRun hosts) throws Exception {
        // With the last disconnect marked manual, the app does not pick a lone recorder by itself.
        // The recorder list shows, and the recorder is tapped below.
        AppRun.lastDisconnectWasManual();
        // App log output goes to the test's standard output.
        ShadowLog.stream = System.out;
        TvGuideRun run = new TvGuideRun((FragmentActivity) AppRun.launch());
        // Waits up to a minute for both the recorder list and this recorder's name in it.
        assertTrue(until(() -> run.shown(TabloManagerFragmentLeanback.class) != null && run.shows(hosts.recorder.getName()), 60_000));
        run.tap(hosts.recorder.getName());
        // The menu has settled once its start option shows its content: a choice made before that is taken back.
        assertTrue("no menu: " + AppRun.visibleText(run.screen), until(() -> {
            MenuFragmentLeanback menu = run.shown(MenuFragmentLeanback.class);
            return menu != null && !menu.getChildFragmentManager().getFragments().isEmpty();
        }, 60_000));
        return run;
    }

    /** Waits for the text to show, then taps it. */
    public void tap(String text) throws Exception {
        waitFor(text);
        AppRun.click(AppRun.findText(screen, text));
        // A short pause lets the click's effects run before the next step.
        until(() -> false, 300);
    }

    /** AppRun.runUntil, for the guide tests. */
    public static boolean until(BooleanSupplier done, long timeoutMs) throws Exception {
        return AppRun.runUntil(done, timeoutMs);
    }

    public TextView waitFor(String text) throws Exception {
        // This matches any part of all visible text. After 30 seconds it fails, showing that text
        // in the message.
        boolean shown = until(() -> AppRun.visibleText(screen).contains(text), 30_000);
        assertTrue("not shown: " + text + " in " + AppRun.visibleText(screen), shown);
        return AppRun.findText(screen, text);
    }

    /** The activity's navigation stack (read, as the screens' keys show where the user is). */
    Backstack backstack() throws Exception {
        // The field is looked up by name at runtime, so renaming it breaks this only when the test
        // runs.
        Field field = ActivityLeanback.class.getDeclaredField("mBackstack");
        field.setAccessible(true);
        return (Backstack) field.get(activity);
    }

    /**
     * Focus moves down to the airing list; OK there opens its focused airing once the list has
     * settled its focus (it does so a second after a change).
     */
    public void openFocusedAiring() throws Exception {
        // Up to ten tries. Each one refocuses the list, waits a second for its focus to settle,
        // sends OK, then gives the airing two seconds to open.
        for (int i = 0; i < 10 && !airingOpened(); i++) {
            AppRun.findView(screen, GuideAiringListView.class).requestFocus();
            until(() -> false, 1000);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            until(this::airingOpened, 2000);
        }
        assertTrue(airingOpened());
    }

    private boolean airingOpened() {
        // An airing counts as open only while its Record button is found and shown; a hidden one
        // does not count.
        View record = screen.findViewById(R.id.scheduleAction);
        return record != null && record.isShown();
    }

    /** A key from the remote as the view root delivers it: to the focused view, else Left and Right move the focus. */
    public void press(int key) throws Exception {
        // The down event's result tells whether some view used the key.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        // Only Left and Right fall back to a focus search; any other unhandled key is dropped.
        int direction = key == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : key == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (!handled && direction != 0) {
            View next = screen.findFocus().focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        until(() -> false, 1000);
    }

    /**
     * Waits for the text, then moves the focus onto its item as the remote's arrows do: a menu's
     * option then opens its screen. A sub-menu shows while the focus is in it (Right from the menu).
     */
    public void focus(String text) throws Exception {
        View item = waitFor(text);
        while (!item.isFocusable()) item = (View) item.getParent();
        // requestFocusFromTouch also takes focus in touch mode, where requestFocus fails on views
        // not focusable in touch mode.
        item.requestFocusFromTouch();
        until(() -> false, 1000);
    }

    /** Left until the main menu has the focus (and shows), then onto its option. */
    public void menu(String option) throws Exception {
        View options = AppRun.findView(screen, MenuOptionsView.class);
        // At most five Lefts. It stops early when nothing has focus, since press has no view to
        // search from then.
        for (int i = 0; i < 5 && screen.findFocus() != null && !options.hasFocus(); i++) press(KeyEvent.KEYCODE_DPAD_LEFT);
        focus(option);
    }

    public boolean shows(String text) {
        return AppRun.findText(screen, text) != null;
    }

    <T extends Fragment> T shown(Class<T> type) {
        return TvScreens.shown(activity.getSupportFragmentManager(), type);
    }

}
