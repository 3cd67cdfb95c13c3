/*
 * Plays an episode through Watch Up Next and checks two things: the player streams from the
 * recorder at the position the recorder keeps, and leaving the player sends that position back.
 * The test clicks watchNext until an activity start is recorded, then builds PlayerActivity from
 * that intent. It waits for one streaming session and a playlist request, presses Back until the
 * player finishes, and tears it down. It then waits for the session to end and for one more PATCH
 * before reading the stored position.
 */
package com.raltania.tablo.leanback.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;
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

import java.util.stream.Collectors;

/** L26 play up next and resume, L27 the position kept on the stand-in when leaving the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class ResumeRecordingTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.75", 18876);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void upNextResumesAtTheKeptPositionAndLeavingKeepsIt() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.tap("Recordings");
        run.tap("Kitchen Table");
        run.waitFor("Sweet and savoury.");
        run.waitFor("Watch Up Next");

        // Clears earlier starts so the next started activity read in the poll can only come from
        // watchNext.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent[] started = new Intent[1];
        // The click is repeated inside the poll because the button may not start the player at
        // first. started[0] carries the intent out of the lambda, which cannot assign a local
        // variable.
        assertTrue(AppRun.runUntil(() -> {
            AppRun.click(run.screen.findViewById(R.id.watchNext));
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        }, 30_000));
        assertEquals(PlayerActivity.class.getName(), started[0].getComponent().getClassName());

        // Robolectric does not launch the started intent itself, so the player is built from it.
        // setup() runs create, start and resume.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, started[0]).setup();
        // One open session plus a playlist GET means the player has begun streaming; on failure
        // the message prints the request log.
        assertTrue(sHosts.recorder.getRequests().toString(), AppRun.runUntil(() -> sHosts.recorder.getSessionCount() == 1
                && sHosts.recorder.getRequests().stream().anyMatch(r -> r.matches("GET /stream/[^/]+/playlist.m3u8")), 60_000));
        assertTrue(sHosts.recorder.getRequests().contains("POST /recordings/series/episodes/5003/watch"));

        // The player can't decode here, so it stays where it was put: at the kept 600 s (resumed);
        // a player left at 0 would send no position at all. Leaving sends it once more.
        // Watched for a moment, so that the player has reported where it is (a loaded machine is slow to).
        AppRun.runUntil(() -> false, 2000);
        // PATCH count before leaving, so the later wait can demand at least one more that leaving
        // sent.
        long sent = patches();
        // Back is pressed up to three times because one press may not finish the player; the loop
        // stops as soon as the activity is finishing.
        for (int i = 0; i < 3 && !player.get().isFinishing(); i++) key(player.get(), KeyEvent.KEYCODE_BACK);
        assertTrue(player.get().isFinishing());
        // Robolectric does not run the rest of the lifecycle on finish, so it is driven here
        // before waiting for the session to close.
        player.pause().stop().destroy();
        boolean kept = AppRun.runUntil(() -> sHosts.recorder.getSessionCount() == 0 && patches() > sent, 30_000);
        // The failure message drops .ts segment requests, which would otherwise swamp the log.
        assertTrue(sHosts.recorder.getRequests().stream().filter(r -> !r.contains(".ts")).collect(Collectors.toList()).toString(), kept);
        // 600 is the position the recorder held before playback; getting it back shows the player
        // resumed there and reported it unchanged.
        assertEquals(600, position());
    }

    /**
     * Sends a full down-then-up press, then lets the loop run 200 ms so the activity can react
     * before the next isFinishing check.
     */
    private static void key(PlayerActivity activity, int code) throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppRun.runUntil(() -> false, 200);
    }

    /**
     * Counts only exact PATCH requests on episode 5003's path in the recorder's request log.
     */
    private static long patches() {
        return sHosts.recorder.getRequests().stream().filter("PATCH /recordings/series/episodes/5003"::equals).count();
    }

    /**
     * Reads position from the episode's user_info; it throws if the episode is missing.
     */
    private static int position() {
        return sHosts.recorder.get("/recordings/series/episodes/5003").getAsJsonObject().getAsJsonObject("user_info").get("position").getAsInt();
    }
}
