/*
 * Plays a recording in PlayerActivity and checks the trick-play strip built from its BIF file on
 * the recorder host. TvGuideRun handles the navigation to the recording's details, and the player
 * is built from the intent the Watch button starts. One Right press must show the strip one frame
 * further on, and Center must hide it and keep the new position. Streams are stalled for the whole
 * run and released at the end.
 */
package com.raltania.tablo.leanback.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.guide.TvGuideRun;
import com.raltania.tablo.leanback.ui.player.trickplay.TrickFrameView;
import com.raltania.tablo.leanback.ui.player.trickplay.TrickPlayView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * L15/L27: a recording's session names a BIF; the player loads it from the stand-in and seeking
 * with the remote shows its thumbnails, stepping a frame per press. The stand-in's streams stall
 * meanwhile: ExoPlayer cannot decode under Robolectric, and its error screen replaces the controls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class TrickPlayJobTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.57", 18806);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void seekingARecordingShowsItsThumbnails() throws Exception {
        // Uses TvGuideRun to navigate to the main menu.
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        // StatFs figures are registered for the cache directories, so space queries on them return
        // the registered block counts; the external cache can be null and is then skipped.
        for (File dir : new File[] {RuntimeEnvironment.getApplication().getCacheDir(), RuntimeEnvironment.getApplication().getExternalCacheDir()}) {
            if (dir != null) ShadowStatFs.registerStats(dir, 100_000, 50_000, 50_000);
        }
        run.tap("Recordings");
        run.tap("Kitchen Table");
        // The recording's description showing means its details are open.
        run.waitFor("Sweet and savoury.");
        sHosts.recorder.setStreamsStalled(true);

        // Old started intents are cleared, so the intent picked up below is the one for the
        // player.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // One-element array, so the lambda can hand the intent out.
        Intent[] started = new Intent[1];
        assertTrue(AppRun.runUntil(() -> {
            // Watch is clicked again on each poll until an activity start is recorded.
            AppRun.click(run.screen.findViewById(com.raltania.tablo.R.id.watch));
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        }, 30_000));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started[0]).setup().get();
        View screen = player.getWindow().getDecorView();
        // The strip must exist, hold frames and have a scrolled position before the seek; on
        // failure, the request log is printed.
        assertTrue(sHosts.recorder.getRequests().toString(), AppRun.runUntil(() -> {
            TrickPlayView strip = screen.findViewById(R.id.trickPlayView);
            return strip != null && strip.getAdapter().getItemCount() > 0 && strip.getLastScrolledPosition() >= 0;
        }, 30_000));
        TrickPlayView strip = screen.findViewById(R.id.trickPlayView);
        // The BIF must have been fetched from a stream path ending in hd.bif.
        assertTrue(sHosts.recorder.getRequests().stream().anyMatch(r -> r.matches("GET /stream/[^/]+/hd.bif")));
        // The strip stays hidden until the first seek press.
        assertFalse(strip.isShown());

        // The recording resumes at 10:00; the stand-in's BIF has a frame every 18 s of its 30 minutes.
        int before = strip.getLastScrolledPosition();
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(strip.isShown());
        // One press steps exactly one frame.
        assertEquals(before + 1, strip.getLastScrolledPosition());
        TrickFrameView frame = (TrickFrameView) strip.getLayoutManager().findViewByPosition(strip.getLastScrolledPosition());
        assertNotNull(AppRun.findText(frame, "10:12"));
        assertNotNull(((ImageView) frame.findViewById(R.id.imageView)).getDrawable());

        // Center ends the seek: the strip hides, and the position shown stays at the frame picked.
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(strip.isShown());
        assertNotNull(AppRun.findText(screen, "10:12"));
        sHosts.recorder.setStreamsStalled(false);
    }

    private static void press(PlayerActivity player, int key) throws InterruptedException {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        // The looper runs for 300 ms after each press, because the condition is never true.
        AppRun.runUntil(() -> false, 300);
    }
}
