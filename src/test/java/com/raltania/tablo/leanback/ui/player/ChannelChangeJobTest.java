/*
 * Opens the player on a channel from the Live TV grid, sends the remote's next-channel key, and
 * follows the result through the recorder host's tuner list and request log. Streams are stalled
 * before the player starts and released at the end. Robolectric does not start the activity by
 * itself, so the test builds PlayerActivity from the recorded intent. The helpers playlists and
 * tunedTo read host state, so every wait checks what the host sees rather than what the screen
 * shows.
 */
package com.raltania.tablo.leanback.ui.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.TvJobs;
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.ChannelView;
import com.raltania.tablo.leanback.ui.player.view.channelchanger.ChannelChanger;
import com.raltania.tablo.ui.keys.hdmi.HDMIKeyCodes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * L15: the remote's next-channel key in the player watches the guide's next channel: a session on
 * the stand-in tunes it, the first channel's session is closed, and the player loads the new
 * playlist. The stand-in's streams stall meanwhile (segments not yet answered): ExoPlayer
 * cannot decode under Robolectric, and its error screen (Try Again / Cancel) replaces the player's
 * controls, which hold the channel keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class ChannelChangeJobTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.58", 18808);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void nextChannelKeyWatchesTheNextChannel() throws Exception {
        FragmentActivity activity = TvJobs.launchToMenu();
        View screen = activity.getWindow().getDecorView();
        // Waits for channel 2-1's row before pressing OK on it.
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, "2-1") != null, 30_000));
        sHosts.recorder.setStreamsStalled(true);

        // OK on the channel only records a started intent on the shadow application; the next two
        // lines build the player from it.
        TvJobs.pressOk(TvJobs.up(AppRun.findText(screen, "2-1"), ChannelView.class));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        View playerScreen = player.getWindow().getDecorView();
        // One tuner on channel 1 and exactly one playlist fetched mark the first session as
        // playing.
        assertTrue(AppRun.runUntil(() -> tunedTo("/guide/channels/1") && playlists() == 1, 30_000));
        // The key is sent only after the channel changer holds its four items.
        assertTrue(AppRun.runUntil(() -> {
            ChannelChanger changer = playerScreen.findViewById(R.id.channelChanger);
            return changer != null && changer.getItems().size() == 4;
        }, 30_000));

        // The HDMI next-channel key code, sent as a down then an up event.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, HDMIKeyCodes.getKEYCODE_NEXT_CHANNEL()));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, HDMIKeyCodes.getKEYCODE_NEXT_CHANNEL()));
        // A second distinct playlist shows that the player loaded the new session's stream.
        assertTrue(AppRun.runUntil(() -> tunedTo("/guide/channels/2") && playlists() == 2, 30_000));
        assertTrue(sHosts.recorder.getRequests().contains("POST /guide/channels/2/watch"));
        // The first channel's tuner is freed and one session is left; on failure, the message
        // prints the request log.
        assertTrue(sHosts.recorder.getRequests().toString(), AppRun.runUntil(() -> !tunedTo("/guide/channels/1") && sHosts.recorder.getSessionCount() == 1, 30_000));
        sHosts.recorder.setStreamsStalled(false);
    }

    /** The playlists the player loaded, one per session. */
    private static long playlists() {
        // distinct makes repeated fetches of the same playlist count once, so the count rises only
        // with new stream paths.
        return sHosts.recorder.getRequests().stream().filter(r -> r.startsWith("GET /stream/") && r.endsWith("/playlist.m3u8")).distinct().count();
    }

    private static boolean tunedTo(String channel) {
        // A tuner's channel is JSON null while it is idle; true when any tuner holds the given
        // channel path.
        for (JsonElement tuner : sHosts.recorder.get("/server/tuners").getAsJsonArray()) {
            JsonElement tuned = tuner.getAsJsonObject().get("channel");
            if (!tuned.isJsonNull() && tuned.getAsString().equals(channel)) return true;
        }
        return false;
    }
}
