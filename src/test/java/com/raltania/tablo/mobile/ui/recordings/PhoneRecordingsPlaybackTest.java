/*
 * Walks the phone's Recordings screen through to playback, against hosts started once for the
 * class. The test opens the recorder, picks Recordings, and checks the tab strip and the tiles. It
 * then taps a show and builds the PlayerActivity from the intent that tap started. Finally it
 * follows the recorder host's session count and request log as the session begins and ends.
 */
package com.raltania.tablo.mobile.ui.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.stubs.hosts.CastStandIn;
import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.PhoneScreen;
import com.raltania.tablo.mobile.ui.player.PlayerActivity;
import com.raltania.tablo.mobile.ui.showgrid.ShowGridItemView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * M6, M11: Recordings shows its tabs and the recorded shows; tapping one plays its next airing: the
 * player opens a session on the recorder and loads its playlist, and closing the player ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastStandIn.Context.class, CastStandIn.Sessions.class})
public class PhoneRecordingsPlaybackTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.94", 18896);
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void recordedShowPlaysItsNextAiring() throws Exception {
        Activity activity = PhoneScreen.openRecorder(sHosts);
        View screen = activity.getWindow().getDecorView();
        PhoneScreen.chooseInDrawer(screen, "Recordings");

        PhoneScreen.await(screen, "step 3", () -> AppRun.findText(screen, "TV Shows") != null
                && AppRun.findView(screen, ShowGridItemView.class) != null, 60_000);
        // The tabs scroll: the later ones come on screen as the strip is swiped along.
        TabLayout tabs = AppRun.findView(screen, TabLayout.class);
        // With smooth scrolling off, pageScroll and fullScroll move the strip at once instead of
        // animating.
        tabs.setSmoothScrollingEnabled(false);
        for (String tab : new String[] {"All", "Recent", "Movies", "Sports"}) {
            // The wait ends when the tab is found, or when pageScroll returns false because the
            // strip can scroll no further; the assert below then names the tab that never
            // appeared.
            PhoneScreen.await(screen, tab, () -> AppRun.findText(screen, tab) != null || !tabs.pageScroll(View.FOCUS_RIGHT), 30_000);
            assertNotNull(tab, AppRun.findText(screen, tab));
        }
        tabs.fullScroll(View.FOCUS_LEFT);
        // The tiles are poster-sized and titled; the one tapped is a show whose next airing the recorder keeps at 10:00.
        PhoneScreen.await(screen, "titled tiles", () -> AppRun.findText(screen, "Kitchen Table") != null || PhoneScreen.scrollGrid(screen), 30_000);
        // This is 150 dp in pixels: at density 2, a tile must be at least 300 px tall.
        assertTrue(AppRun.findView(screen, ShowGridItemView.class).getHeight() >= 150 * screen.getResources().getDisplayMetrics().density);

        // Empties Robolectric's record of started activities, so the next one read comes from the
        // tap below.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent[] play = new Intent[1];
        // The tap is repeated on each check until an activity start is recorded. The intent is
        // kept in a one-element array because the lambda can only assign through an effectively
        // final reference.
        PhoneScreen.await(screen, "step 4", () -> {
            AppRun.click(AppRun.findText(screen, "Kitchen Table"));
            play[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return play[0] != null;
        }, 30_000);
        assertEquals(PlayerActivity.class.getName(), play[0].getComponent().getClassName());

        // Robolectric only records the started intent, so the player is built from that intent and
        // taken through setup here.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play[0]).setup();
        PhoneScreen.await(screen, "step 5", () -> sHosts.recorder.getSessionCount() == 1
                && sHosts.recorder.getRequests().stream().anyMatch(r -> r.matches("GET /stream/[^/]+/playlist.m3u8")), 60_000);
        List<String> requests = sHosts.recorder.getRequests();
        // The request list is the failure message, so a missing watch call shows what was sent
        // instead.
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.matches("POST /recordings/.*/watch")));

        assertTrue((player.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View decor = player.get().getWindow().getDecorView();
        TextView timestamp = decor.findViewById(R.id.timestamp);
        // The timestamp must both read 10:00 and be on screen.
        PhoneScreen.await(decor, "resumed", () -> "10:00".contentEquals(timestamp.getText()) && AppRun.onScreen(timestamp), 30_000);

        player.get().finish();
        // Leaving the player must clear the keep-screen-on flag that was checked as set while it
        // played.
        player.pause().stop();
        assertEquals(0, player.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        player.destroy();
        // After destroy, the recorder must have no session left.
        PhoneScreen.await(screen, "step 6", () -> sHosts.recorder.getSessionCount() == 0, 30_000);
    }
}
