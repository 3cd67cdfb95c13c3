/*
 * Runs the TV app against a recorder host set that is started once for the class and read again by
 * two static helpers after the UI steps. The test walks the grid to the "2-1" channel, presses OK
 * and takes the intent Robolectric recorded instead of launching it. It then builds PlayerActivity
 * from that intent and polls the recorder's sessions and tuners through keepalives() and
 * tunedTo().
 */
package com.raltania.tablo.leanback.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.TvJobs;
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.ChannelView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * L15: OK on a channel in the grid starts the player, which opens a session on the stand-in (a tuner
 * on that channel), sends a keepalive and loads the session's playlist. ExoPlayer cannot decode
 * under Robolectric, so the stand-in's segments end in the player's error screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class WatchChannelJobTest {

    /**
     * Set before any test runs and read by the test and both static helpers, so it has to be
     * static.
     */
    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.54", 18854);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        // Runs once after the whole class, whether or not the test passed.
        sHosts.stop();
    }

    @Test
    public void channelOpensASessionOnTheStandInAndThePlayerLoadsItsPlaylist() throws Exception {
        FragmentActivity activity = TvJobs.launchToMenu();
        View screen = activity.getWindow().getDecorView();
        // Waits up to 30 s for the guide to show "2-1"; if it never appears, the test stops here
        // rather than failing later on a null view.
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, "2-1") != null, 30_000));

        // OK goes to the ChannelView that TvJobs.up returns for the "2-1" label, not to the text
        // view itself.
        TvJobs.pressOk(TvJobs.up(AppRun.findText(screen, "2-1"), ChannelView.class));
        // Robolectric records started activities instead of running them, so the player is built
        // by hand from this intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, started).setup();
        View playerScreen = player.get().getWindow().getDecorView();

        // A count above zero means a session exists and the app has sent it at least one
        // keepalive.
        assertTrue(AppRun.runUntil(() -> keepalives() > 0, 30_000));
        // Checked once, only after a keepalive, so the tuner has had time to be set; the "2-1"
        // entry is expected to tune "/guide/channels/1".
        assertTrue(tunedTo("/guide/channels/1"));
        assertTrue(AppRun.runUntil(() -> AppRun.findText(playerScreen, "The video could not be played.") != null, 30_000));
        assertNotNull(AppRun.findText(playerScreen, "Try Again"));
    }

    /**
     * Sessions without a "_keepalives" field add nothing, so no sessions gives 0; two sessions
     * with 1 and 2 give 3.
     */
    private static int keepalives() {
        int count = 0;
        for (JsonObject session : sHosts.recorder.getSessions()) {
            if (session.has("_keepalives")) count += session.get("_keepalives").getAsInt();
        }
        return count;
    }

    private static boolean tunedTo(String channel) {
        for (JsonElement tuner : sHosts.recorder.get("/server/tuners").getAsJsonArray()) {
            JsonElement tuned = tuner.getAsJsonObject().get("channel");
            // A JSON null channel is skipped before getAsString, which throws on JsonNull.
            if (!tuned.isJsonNull() && tuned.getAsString().equals(channel)) return true;
        }
        return false;
    }
}
