/*
 * Opens Manage Subscription from TV settings and checks that it shows the recorder's registration
 * code and the Cloud DVR state, and then follows a change made on the recorder. After the first
 * render, the test switches cloud_dvr to grace on the recorder directly. The screen can then only
 * learn of the change by asking the recorder again.
 */
package com.raltania.tablo.leanback.settings;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * L34: Settings ▸ Subscription ▸ Manage Subscription shows the registration code and each
 * subscription's state, asks the recorder to refresh every 10 s and shows a state that changed there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class ManageSubscriptionLeanbackTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = TvSettingsScreen.startHosts(5);

    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void manageSubscriptionShowsAndFollowsTheRecorder() throws Exception {
        FragmentActivity activity = TvSettingsScreen.openSettings(sHosts);
        View screen = activity.getWindow().getDecorView();

        AppRun.click(TvSettingsScreen.scrollTo(screen, "Manage Subscription"));
        // The code is matched with contains because it may share a line with a label.
        boolean shown = AppRun.runUntil(() -> AppRun.visibleText(screen).stream().anyMatch(t -> t.contains("STANDIN-0001"))
                && AppRun.findText(screen, "Cloud DVR") != null && AppRun.findText(screen, "Available") != null, 20_000);
        assertTrue(AppRun.visibleText(screen).toString(), shown);

        // Changed on the recorder without touching the app, so only the screen's own refreshing
        // can reveal it.
        sHosts.recorder.setSubscriptionState("cloud_dvr", "grace");
        // At least two refresh POSTs show the screen keeps asking, not just once on opening. The
        // 30 s limit leaves room for more than one 10 s period.
        boolean followed = AppRun.runUntil(() -> AppRun.findText(screen, "Grace period") != null
                && AppRun.visibleText(screen).stream().anyMatch(t -> t.startsWith("Cloud DVR recordings are kept until"))
                && sHosts.recorder.getRequests().stream().filter("POST /account/subscription/refresh"::equals).count() >= 2, 30_000);
        assertTrue(AppRun.visibleText(screen) + " " + sHosts.recorder.getRequests(), followed);
    }
}
