/*
 * Bulk-deletes recordings from recorded shows' details and checks the recorder host after each
 * step. On Harbor Lights, Unprotect must clear the protected flag on episode 5002. Delete Watched
 * must then remove 5002 while keeping 5001, and Delete All must remove the series. Back on the
 * list, College Football's Delete Failed must remove that sports entry. The choose helper keeps
 * clicking Delete Recordings until a new dialog shows with the wanted option, then clicks that
 * option.
 */
package com.raltania.tablo.leanback.recordings;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.guide.TvGuideRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** L26 bulk delete: watched, all unprotected, failed, chosen on a recorded show's details, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class BulkDeleteRecordingsTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.74", 18874);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void bulkDeleteRemovesTheChosenRecordings() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.tap("Recordings");
        run.tap("Harbor Lights");
        run.waitFor("2 Episodes");
        run.waitFor("The lighthouse goes dark.");
        run.tap("Unprotect");
        // Protection is cleared first, as the test expects the watched episode to be deleted only
        // after this.
        assertTrue(AppRun.runUntil(() -> !sHosts.recorder.get(BEACON).getAsJsonObject().getAsJsonObject("user_info").get("protected").getAsBoolean(), 30_000));

        choose(run, "Delete Watched");
        assertTrue(AppRun.runUntil(() -> sHosts.recorder.get(BEACON) == null, 30_000));
        // The count on the screen must drop from 2 Episodes to 1 Episode, and the recorder must
        // still hold the other episode.
        assertTrue(AppRun.runUntil(() -> run.shows("1 Episode"), 30_000));
        assertTrue(sHosts.recorder.get(UNDERTOW) != null);

        choose(run, "Delete All");
        // Delete All is expected to remove the series entry itself, not just its episodes.
        assertTrue(AppRun.runUntil(() -> sHosts.recorder.get("/recordings/series/10") == null, 30_000));

        // Once the series is gone, the screen is expected to leave Harbor Lights and show the list
        // with College Football.
        boolean back = AppRun.runUntil(() -> !run.shows("Harbor Lights") && run.shows("College Football"), 30_000);
        assertTrue("screen: " + AppRun.visibleText(run.screen), back);
        // A second of idle time lets the list settle before tapping.
        AppRun.runUntil(() -> false, 1000);
        run.tap("College Football");
        choose(run, "Delete Failed");
        assertTrue(AppRun.runUntil(() -> sHosts.recorder.get("/recordings/sports/30") == null, 30_000));
        // Kitchen Table stays, so the list is still shown after College Football is removed.
        assertTrue(AppRun.runUntil(() -> !run.shows("College Football") && run.shows("Kitchen Table"), 30_000));
        // This confirms that the Delete All step above also removed episode 5001.
        assertNull(sHosts.recorder.get(UNDERTOW));
    }

    /**
     * BEACON is the episode that is unprotected and then removed by Delete Watched; UNDERTOW
     * survives that step.
     */
    private static final String BEACON = "/recordings/series/episodes/5002";
    private static final String UNDERTOW = "/recordings/series/episodes/5001";

    /** Delete Recordings (again until the screen has its counts and opens the dialog), then the option. */
    private static void choose(TvGuideRun run, String option) throws Exception {
        // The dialog open before the click is remembered, so a dialog left from an earlier choose
        // is not taken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        run.waitFor("Delete Recordings");
        long[] next = {0};
        assertTrue(AppRun.runUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a dialog other than the earlier one, that is showing and holds the option, ends
            // the wait.
            if (latest != before && latest.isShowing()) return AppRun.findText(decor(), option) != null;
            // next starts at 0, so the first pass clicks at once; later clicks come at most every
            // 2 seconds, in case the screen has not yet got its counts.
            if (System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + 2000;
                AppRun.click(AppRun.findText(run.screen, "Delete Recordings"));
            }
            return false;
        }, 20_000));
        AppRun.click(AppRun.findText(decor(), option));
    }

    private static View decor() {
        // The latest dialog's decor view is the root searched for the option's text.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
