/*
 * Opens a recording's details from Recordings and clicks Watch until a PlayerActivity intent is
 * started. That activity is built from the intent. The test waits for the recorder to report one
 * session and a playlist request, and checks the POST to episode 5003's watch path. Finishing and
 * tearing down the player must bring the session count back to 0. The request log and the
 * episode's stored state are then printed.
 */
package com.raltania.tablo.leanback.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.guide.TvGuideRun;
import com.raltania.tablo.leanback.ui.player.PlayerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** L27: Watch on a recorded airing opens the player on a session of the recorder; leaving closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class PlayRecordingTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.72", 18828);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void watchOpensASessionAndLeavingClosesIt() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.tap("Recordings");
        run.tap("Kitchen Table");
        run.waitFor("Sweet and savoury.");
        run.waitFor("Watch");

        // Earlier started intents are cleared, so the first intent found here comes from Watch.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent[] started = new Intent[1];
        // Watch is clicked again on every pass until an activity start is recorded, which covers a
        // button that is not yet ready.
        assertTrue(AppRun.runUntil(() -> {
            AppRun.click(AppRun.findText(run.screen, "Watch"));
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        }, 30_000));
        Intent play = started[0];
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());

        // setup() runs the player through create, start and resume, so it contacts the recorder as
        // on a device.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        // A playlist GET for any stream id, together with one open session, shows that playback
        // reached the recorder; the request list is the failure message.
        assertTrue(sHosts.recorder.getRequests().toString(), AppRun.runUntil(() -> sHosts.recorder.getSessionCount() == 1
                && sHosts.recorder.getRequests().stream().anyMatch(r -> r.matches("GET /stream/[^/]+/playlist.m3u8")), 60_000));
        assertTrue(sHosts.recorder.getRequests().contains("POST /recordings/series/episodes/5003/watch"));
        System.out.println("L27 player texts: " + AppRun.visibleText(player.get().getWindow().getDecorView()));

        // finish and then pause, stop and destroy run the player's full teardown, which is
        // expected to close the recorder session.
        player.get().finish();
        player.pause().stop().destroy();
        assertTrue(AppRun.runUntil(() -> sHosts.recorder.getSessionCount() == 0, 30_000));
        // Two more seconds let late requests arrive before the log and the stored position are
        // printed.
        AppRun.runUntil(() -> false, 2000);
        System.out.println("L27 requests: " + sHosts.recorder.getRequests());
        System.out.println("L27 position: " + sHosts.recorder.get("/recordings/series/episodes/5003"));
    }
}
