/*
 * Launches the TV app with the discovery and association hosts stopped and expects the no-recorder
 * pane with its texts. Clicking the video view must start StandalonePlayerActivityLeanback with
 * the recorder's sample playlist URL. That activity is then built by hand to check that its player
 * fragment shows. A fresh discovery host is then started for the recorder, and Search Again must
 * reach the main menu with no recorder picked by hand.
 */
package com.raltania.tablo.leanback.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.stubs.hosts.BongourHost;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.leanback.ui.paywall.PaywallContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.player.standalone.StandalonePlayerActivityLeanback;
import com.raltania.tablo.leanback.ui.player.standalone.StandalonePlayerFragment;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * L4 from the start: with no discovery answer the scan finds nothing and the product pane shows;
 * its video button opens the standalone player on the stand-in's sample playlist (the setting);
 * once the recorder answers again, Search Again finds it and,
 * the only one, it opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class NoRecorderFoundPaneTest {

    private static AppRun sHosts;
    private static BongourHost sBongourAgain;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.41", 18842);
        // With both of these stopped before launch, the app's scan gets no answer and lands on the
        // pane.
        sHosts.bongour.stop();
        sHosts.association.stop();
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        // The second discovery host exists only if the test reached the rescan, hence the null
        // check. The other hosts are stopped one by one.
        if (sBongourAgain != null) sBongourAgain.stop();
        sHosts.logUpload.stop();
        sHosts.accountLink.stop();
        sHosts.recorder.stop();
    }

    @Test
    public void paneVideoAndRescan() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        FragmentManager fragments = activity.getSupportFragmentManager();
        View screen = activity.getWindow().getDecorView();

        // The wait is up to 60 seconds because the scan has to finish empty before the pane
        // appears.
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(fragments, PaywallContentFragmentLeanback.class) != null, 60_000));
        assertNotNull(AppRun.findText(screen, "No recorder found on your network"));
        assertNotNull(AppRun.findText(screen, "Visit the recorder's website to subscribe."));
        assertNotNull(AppRun.findText(screen, "Search Again"));

        // The video view is looked up by id among the shown views, and clicking it should start a
        // separate activity rather than a fragment.
        AppRun.click(TvScreens.shownById(screen, R.id.video_view));
        // A one-element array lets the polling lambda hand the intent it found back to the test.
        Intent[] started = new Intent[1];
        assertTrue(AppRun.runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 30_000));
        assertEquals(StandalonePlayerActivityLeanback.class.getName(), started[0].getComponent().getClassName());
        assertEquals(sHosts.recorder.getBaseUrl() + "/stream/sample/playlist.m3u8",
                started[0].getStringExtra(StandalonePlayerActivityLeanback.EXTRA_MEDIA_PLAYLIST_URL));
        // Robolectric records started activities without running them, so the player is built from
        // the captured intent to check that its fragment shows.
        FragmentActivity player = Robolectric.buildActivity(StandalonePlayerActivityLeanback.class, started[0]).setup().get();
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(player.getSupportFragmentManager(), StandalonePlayerFragment.class) != null, 30_000));

        // The new discovery host uses the same address and port as before and answers for the same
        // recorder, so the rescan can find it.
        sBongourAgain = new BongourHost("127.0.0.41", 18842, sHosts.recorder).start();
        // With a single recorder answering, the app is expected to choose it by itself and open
        // the menu.
        AppRun.click(AppRun.findText(screen, "Search Again"));
        // the lone recorder found is chosen by itself (no manual disconnect before)
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(fragments, MenuFragmentLeanback.class) != null, 60_000));
    }
}
