/*
 * Starts the hosts and at once stops discovery and the recorder, so the first launch finds no
 * recorder and shows the welcome. The test opens the connection choice dialog twice, once for the
 * Ethernet help with its Learn more page and once for the Wi-Fi help. Then it starts a new
 * recorder and discovery host on the same address and port. It waits, with no further tap, until
 * the app opens that recorder's main menu.
 */
package com.raltania.tablo.mobile.ui.onboarding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.stubs.hosts.BongourHost;
import com.raltania.stubs.hosts.CastStandIn;
import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.PhoneScreen;
import com.raltania.tablo.mobile.ui.menu.MainMenuDrawer;
import com.raltania.tablo.mobile.ui.onboarding.welcome.LearnMoreView;
import com.raltania.tablo.mobile.ui.onboarding.welcome.WelcomeView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * M2: with no recorder answering the scan, a first-time user gets the welcome with the Ethernet and
 * Wi-Fi help; once the recorder is switched on, the app (still searching) lists it and opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastStandIn.Context.class, CastStandIn.Sessions.class})
public class PhoneOnboardingTest {

    // Kept in constants because the hosts started mid-test must reuse the address and port of the
    // ones stopped in startHosts.
    private static final String IP = "127.0.0.91";
    private static final int UDP = 18892;
    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts(IP, UDP);
        // Discovery is stopped before the recorder; the app is launched only after both are down.
        sHosts.bongour.stop();
        sHosts.recorder.stop();
    }

    @AfterClass
    public static void stopHosts() {
        // Stops only the class's host set; the hosts started inside the test are stopped in its
        // own finally block.
        sHosts.stop();
    }

    @Test
    public void welcomeLeadsToEthernetAndWifiHelp() throws Exception {
        // Plain launch, unlike PhoneScreen.openRecorder, which first marks the last disconnect as
        // manual.
        Activity activity = AppRun.launch();
        View screen = activity.getWindow().getDecorView();
        PhoneScreen.await(screen, "step 1", () -> AppRun.findView(screen, WelcomeView.class) != null, 60_000);

        AppRun.click(AppRun.findText(screen, "Get started"));
        // Lets the app run briefly after the tap, before the newest dialog is read.
        AppRun.runUntil(() -> true, 100);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(AppRun.findText(choice.getWindow().getDecorView(), "How is your recorder connected?"));
        // Item 0 leads to the Ethernet help that step 2 expects; item 1 below leads to the Wi-Fi
        // help.
        choice.getListView().performItemClick(null, 0, 0);
        PhoneScreen.await(screen, "step 2", () -> AppRun.findText(screen, "Connect your recorder with Ethernet") != null, 30_000);
        AppRun.click(AppRun.findText(screen, "Need more help?"));
        PhoneScreen.await(screen, "step 3", () -> AppRun.findView(screen, LearnMoreView.class) != null, 30_000);
        assertNotNull(AppRun.findText(screen, "Getting your recorder on your network"));
        // Two Backs: the first leaves Learn more, the second leaves the Ethernet help, so step 4
        // finds the welcome again.
        activity.onBackPressed();
        activity.onBackPressed();
        PhoneScreen.await(screen, "step 4", () -> AppRun.findView(screen, WelcomeView.class) != null, 30_000);

        AppRun.click(AppRun.findText(screen, "Get started"));
        AppRun.runUntil(() -> true, 100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        PhoneScreen.await(screen, "step 5", () -> AppRun.findText(screen, "Set up your recorder's Wi-Fi") != null, 30_000);
        AppRun.click(AppRun.findText(screen, "Begin Wi-Fi setup"));
        // In this build the Wi-Fi setup button only shows a toast, so the toast text is what is
        // checked.
        assertTrue(ShadowToast.showedToast("Launch WiFi Setup!"));

        // The discovery host below is handed this recorder.
        RecorderHost recorder = new RecorderHost(IP, 8887).start();
        BongourHost bongour = new BongourHost(IP, UDP, recorder).start();
        try {
            // The app is left on the Wi-Fi help screen, so reaching the menu drawer shows it kept
            // searching and opened the recorder by itself.
            PhoneScreen.await(screen, "recorder opened", () -> screen.findViewById(R.id.drawer) instanceof MainMenuDrawer, 60_000);
            PhoneScreen.openDrawer(screen);
            assertNotNull(AppRun.findText(screen.findViewById(R.id.drawer), recorder.getName()));
        } finally {
            // Stopped in finally so they are shut down even when a wait fails, since stopHosts
            // does not know about them.
            bongour.stop();
            recorder.stop();
        }
    }
}
