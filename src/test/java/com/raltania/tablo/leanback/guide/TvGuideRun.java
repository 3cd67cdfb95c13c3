package com.raltania.tablo.leanback.guide;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.ui.ActivityLeanback;
import com.zhuinden.simplestack.Backstack;

import java.lang.reflect.Field;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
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
        AppRun.lastDisconnectWasManual();
        ShadowLog.stream = System.out;
        TvGuideRun run = new TvGuideRun((FragmentActivity) AppRun.launch());
        assertTrue(AppRun.runUntil(() -> run.shown(TabloManagerFragmentLeanback.class) != null && run.shows(hosts.recorder.getName()), 60_000));
        run.tap(hosts.recorder.getName());
        assertTrue("no menu: " + AppRun.visibleText(run.screen), AppRun.runUntil(() -> run.shown(MenuFragmentLeanback.class) != null, 60_000));
        return run;
    }

    /** Waits for the text to show, then taps it. */
    public void tap(String text) throws Exception {
        waitFor(text);
        AppRun.click(AppRun.findText(screen, text));
        AppRun.runUntil(() -> false, 300);
    }

    public TextView waitFor(String text) throws Exception {
        boolean shown = AppRun.runUntil(() -> AppRun.visibleText(screen).contains(text), 30_000);
        assertTrue("not shown: " + text + " in " + AppRun.visibleText(screen), shown);
        return AppRun.findText(screen, text);
    }

    /** The activity's navigation stack (read, as the screens' keys show where the user is). */
    Backstack backstack() throws Exception {
        Field field = ActivityLeanback.class.getDeclaredField("mBackstack");
        field.setAccessible(true);
        return (Backstack) field.get(activity);
    }

    public boolean shows(String text) {
        return AppRun.findText(screen, text) != null;
    }

    <T extends Fragment> T shown(Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager fragments, Class<T> type) {
        for (Fragment fragment : fragments.getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) return type.cast(fragment);
            if (fragment.isAdded()) {
                T found = find(fragment.getChildFragmentManager(), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
