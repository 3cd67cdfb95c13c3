package com.raltania.tablo.leanback.settings;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
import com.raltania.tablo.leanback.ui.settings.SettingsFragmentView;

/** The walk shared by the settings tests: launch on a TV, choose the stand-in, open Menu ▸ Settings. */
public final class TvSettingsScreen {

    /**
     * Static helpers only; no instances.
     */
    private TvSettingsScreen() {
    }

    /**
     * The stand-ins of test n (0..8) on 127.0.0.8n. The stand-in recorder's discovery port (18880) is
     * bound on that address only; the app's answer port (bound on all addresses) is 18881 + n.
     */
    public static AppRun startHosts(int n) throws Exception {
        // n is appended as text, so only a single digit gives the intended address. For example, n
        // = 3 gives answer port 18884.
        AppRun hosts = AppRun.startHosts("127.0.0.8" + n, 18880);
        // Set before launch so the app picks it up. Each test has its own answer port because that
        // port is bound on all addresses, where two tests on one port would collide.
        System.setProperty("tablo.bongour.response_port", String.valueOf(18881 + n));
        AppRun.makeTv();
        return hosts;
    }

    public static FragmentActivity openSettings(AppRun hosts) throws Exception {
        AppRun.lastDisconnectWasManual();
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        View screen = activity.getWindow().getDecorView();
        String name = hosts.recorder.getName();
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, name) != null, 60_000));
        AppRun.click(AppRun.findText(screen, name));
        // Waits until the menu is shown and its Settings entry can be found before clicking it.
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(activity.getSupportFragmentManager(), MenuFragmentLeanback.class) != null
                && AppRun.findText(screen, "Settings") != null, 60_000));
        // Settings again while the menu, still settling on its start option (Live TV), takes that back.
        boolean shown = AppRun.retryUntil(() -> {
            // Clicks only while the settings view is absent, so a retry after it has opened does
            // not click again.
            if (AppRun.findView(screen, SettingsFragmentView.class) == null) AppRun.click(AppRun.findText(screen, "Settings"));
        }, () -> AppRun.findView(screen, SettingsFragmentView.class) != null && AppRun.findText(screen, hosts.recorder.getName()) != null, 3000, 60_000);
        // On failure, the message is the text that was on screen.
        assertTrue(AppRun.visibleText(screen).toString(), shown);
        // As the remote's Right does: focus into the settings, the menu slides aside and the rows' values come on screen.
        View list = screen.findViewById(R.id.sectionRecyclerView);
        list.requestFocus(View.FOCUS_RIGHT);
        assertTrue(AppRun.runUntil(() -> {
            int[] at = new int[2];
            list.getLocationOnScreen(at);
            // Done once the list's right edge lies within the screen width, that is, once the menu
            // has slid aside.
            return at[0] + list.getWidth() <= screen.getWidth();
        }, 20_000));
        return activity;
    }

    /** Scrolls the section list until the label shows; returns the label. */
    public static TextView scrollTo(View screen, String label) throws Exception {
        RecyclerView list = screen.findViewById(R.id.sectionRecyclerView);
        // Scrolls one position at a time and stops at the first one where the label shows, or
        // after the last item.
        for (int i = 0; i < list.getAdapter().getItemCount() && AppRun.findText(screen, label) == null; i++) {
            list.scrollToPosition(i);
            // A condition that is never true makes this a plain 200 ms wait for layout to catch
            // up.
            AppRun.runUntil(() -> false, 200);
        }
        TextView found = AppRun.findText(screen, label);
        // On failure, lists the text that did show.
        assertTrue(label + " not in " + AppRun.visibleText(screen), found != null);
        return found;
    }

    /** The row of this type around the label. */
    public static <T extends View> T rowOf(View label, Class<T> type) {
        View view = label;
        while (!type.isInstance(view)) view = (View) view.getParent();
        return type.cast(view);
    }
}
