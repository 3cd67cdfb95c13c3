/*
 * Checks that stopping an in-progress recording from its detail screen ends it on the recorder.
 * The test opens the series, taps Stop and confirms with the dialog's first item. It then waits
 * until the episode's video_details.state reads finished and the screen offers Delete.
 */
package com.raltania.tablo.leanback.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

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

/** L26: Stop on a recording in progress ends it on the stand-in; the details then offer Delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class StopRecordingTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.73", 18816);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void stopEndsTheRecordingInProgress() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.tap("Recordings");
        run.tap("Evening News");
        run.waitFor("1 Episode");
        run.tap("Stop");
        // The dialog appears some time after the tap, so it is polled for up to 20 s.
        assertTrue(AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20_000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Index 0 must be Stop, because clicking index 0 is what sends the stop; a reordered list
        // would run another action.
        assertEquals("Stop", dialog.getListView().getAdapter().getItem(0));
        Shadows.shadowOf(dialog).clickOnItem(0);
        // Polled because the stop lands on the recorder some time after the click.
        assertTrue(AppRun.runUntil(() -> "finished".equals(sHosts.recorder.get(NEWS).getAsJsonObject()
                .getAsJsonObject("video_details").get("state").getAsString()), 30_000));
        run.waitFor("Delete");
    }

    /**
     * Recorder path of the episode being recorded; its video_details.state is what the test reads.
     */
    private static final String NEWS = "/recordings/series/episodes/5301";
}
