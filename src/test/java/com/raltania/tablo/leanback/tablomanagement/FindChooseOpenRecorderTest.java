/*
 * Runs the TV app end to end against local recorder hosts: the AppRun host set and a second
 * RecorderHost are started once for the class and stopped after it. The single test walks one path
 * through the app: the recorder list with both cards, a rescan, choosing the first recorder, a
 * trip through maintenance mode and back, and Back at the root. Each step waits with
 * AppRun.runUntil for up to 60 seconds, and each one relies on the screen the step before it left.
 */
package com.raltania.tablo.leanback.tablomanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.leanback.ui.common.EmptyFragment;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
import com.raltania.tablo.leanback.ui.tablo.TabloFragmentLeanback;
import com.raltania.tablo.leanback.ui.tablomanagement.TabloManagerContentFragmentLeanback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * L1, L3, L6 from the start: the recorder list shows the stand-in with its id beside a second
 * recorder's card (neither covering the other), Search Again scans again, choosing it opens the
 * menu; maintenance on the stand-in shows the maintenance pane, and ready again brings the menu
 * back; Back at the root leaves the app (L36).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class FindChooseOpenRecorderTest {

    /**
     * Host set shared by the whole class; its recorder is the one the test chooses and then puts
     * into maintenance.
     */
    private static AppRun sHosts;
    private static RecorderHost sSecond;

    @BeforeClass
    public static void startHosts() throws Exception {
        // Hosts are started before makeTv and before any launch, so the app finds them from its
        // first screen.
        sHosts = AppRun.startHosts("127.0.0.40", 18840);
        // The second recorder copies the seed but gets its own name and server_id, so the list
        // holds two distinct entries.
        JsonObject seed = RecorderHost.readSeed();
        seed.getAsJsonObject("server").addProperty("name", "Basement Box");
        seed.getAsJsonObject("server").addProperty("server_id", "SID_STANDIN00002");
        sSecond = new RecorderHost("127.0.0.140", 8887, seed).start();
        // The second host is handed to sHosts.bongour through alsoFor; the first wait below needs
        // both recorder names on screen.
        sHosts.bongour.alsoFor(sSecond);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        // Both host sets are stopped, since the second one is not owned by sHosts.
        sHosts.stop();
        sSecond.stop();
    }

    @Test
    public void listRescanChooseAndMaintenance() throws Exception {
        // Set before launch; the first wait expects the recorder-management list rather than an
        // opened recorder.
        AppRun.lastDisconnectWasManual();
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        FragmentManager fragments = activity.getSupportFragmentManager();
        View screen = activity.getWindow().getDecorView();
        String name = sHosts.recorder.getName();

        assertTrue(AppRun.runUntil(() -> TvScreens.shown(fragments, TabloManagerContentFragmentLeanback.class) != null
                && AppRun.findText(screen, name) != null && AppRun.findText(screen, "Basement Box") != null, 60_000));
        // The chosen recorder's server id has to show beside its name.
        assertNotNull(AppRun.findText(screen, sHosts.recorder.getServerId()));
        // The parent of each name's text view stands for that card; if the two visible rectangles
        // intersect, the cards overlap. The failure message prints both rectangles.
        Rect first = new Rect(), second = new Rect();
        ((View) AppRun.findText(screen, name).getParent()).getGlobalVisibleRect(first);
        ((View) AppRun.findText(screen, "Basement Box").getParent()).getGlobalVisibleRect(second);
        assertFalse(first + " " + second, Rect.intersects(first, second));

        // The current list fragment is kept, so the wait below can tell by identity that Search
        // Again built a new list.
        TabloManagerContentFragmentLeanback firstList = TvScreens.shown(fragments, TabloManagerContentFragmentLeanback.class);
        AppRun.click(AppRun.findText(screen, "Search Again"));
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(fragments, TabloManagerContentFragmentLeanback.class) != firstList
                && TvScreens.shown(fragments, TabloManagerContentFragmentLeanback.class) != null && AppRun.findText(screen, name) != null, 60_000));

        AppRun.click(AppRun.findText(screen, name));
        // On timeout, the assertion message dumps every visible text.
        assertTrue(AppRun.visibleText(screen).toString(), AppRun.runUntil(() -> TvScreens.shown(fragments, MenuFragmentLeanback.class) != null, 60_000));
        assertNotNull(TvScreens.shown(fragments, TabloFragmentLeanback.class));

        // The recorder's availability is changed on the host while the app is open; the app has to
        // pick up the change by itself.
        sHosts.recorder.setAvailability("maintenance");
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, "The recorder is in maintenance mode") != null, 60_000));
        sHosts.recorder.setAvailability("ready");
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(fragments, MenuFragmentLeanback.class) != null, 60_000));
        // After the return to ready, no EmptyFragment may be left showing.
        assertEquals(null, TvScreens.shown(fragments, EmptyFragment.class));

        // Back at the root: this build (not SKINNY_BASIC_TV, not HDMI) leaves the app without the exit dialog
        activity.onBackPressed();
        // Back at the root has to finish the activity at once, with no dialog in between.
        assertTrue(activity.isFinishing());
    }
}
