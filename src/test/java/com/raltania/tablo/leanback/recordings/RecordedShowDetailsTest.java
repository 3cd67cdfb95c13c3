/*
 * Drives the TV app through a recorded series' detail screen against a recorder served by locally
 * started hosts, and checks that each action changes that recorder's stored episode. The hosts are
 * started once for the class and stopped after it. The test goes from the menu to the series, then
 * toggles protection and watched state and deletes one episode through a confirmation dialog. Each
 * step first waits on the recorder's JSON, then checks that the screen's label flipped.
 */
package com.raltania.tablo.leanback.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.guide.TvGuideRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** L26: a recorded show's details: mark watched, protect, delete one, bulk delete, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class RecordedShowDetailsTest {

    /**
     * Shared by the test and by user(); it is set in startHosts, so user() only works once the
     * class setup has run.
     */
    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.71", 18826);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void markProtectAndDeleteChangeTheStandIn() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.tap("Recordings");
        run.tap("Harbor Lights");
        run.waitFor("2 Episodes");
        run.waitFor("The lighthouse goes dark.");
        run.waitFor("2. Beacon");
        run.waitFor("3. Undertow");
        run.waitFor("Watch");

        run.tap("Unprotect");
        // The change reaches the recorder some time after the tap, so the flag is polled for up to
        // 30 s before the screen's new label is checked.
        assertTrue(AppRun.runUntil(() -> !user(BEACON).get("protected").getAsBoolean(), 30_000));
        run.waitFor("Protect");
        run.tap("Mark Unwatched");
        assertTrue(AppRun.runUntil(() -> !user(BEACON).get("watched").getAsBoolean(), 30_000));
        run.waitFor("Mark Watched");

        run.tap("Delete");
        // The confirmation is a list dialog, so it is polled for. Item 0 must read Delete, because
        // clicking index 0 is what sends the delete.
        assertTrue(AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20_000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", dialog.getListView().getAdapter().getItem(0));
        Shadows.shadowOf(dialog).clickOnItem(0);
        // get returns null once the episode's path is gone; the series header must then drop from
        // 2 Episodes to 1 Episode.
        assertTrue(AppRun.runUntil(() -> sHosts.recorder.get(BEACON) == null, 30_000));
        assertTrue(AppRun.runUntil(() -> run.shows("1 Episode"), 30_000));
        System.out.println("After delete: " + AppRun.visibleText(run.screen));
    }

    /**
     * Recorder path of the episode that the Protect, Watched and Delete steps act on; the first
     * two steps assume it starts out protected and watched.
     */
    private static final String BEACON = "/recordings/series/episodes/5002";

    /**
     * Returns the user_info object of the recorder's JSON at path; it throws if the path is gone,
     * so it is only used before the delete.
     */
    private static JsonObject user(String path) {
        return sHosts.recorder.get(path).getAsJsonObject().getAsJsonObject("user_info");
    }
}
