/*
 * Checks that a recorder in its Cloud DVR grace period raises the grace banner over the menu once
 * it is chosen, and that the banner then leaves on its own. Setup puts cloud_dvr into grace before
 * the test runs. The test launches the app, waits for the recorder's name and checks that the
 * banner is not yet visible. It picks the recorder and compares the banner's text with text built
 * from the recorder's own expires value through DisplayFormatter.
 */
package com.raltania.tablo.leanback.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.leanback.ui.common.banner.BannerView;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.util.Date;

/**
 * L35: a recorder whose cloud-DVR subscription is in its grace period raises the grace banner, with
 * the date its guide data ends, over the menu as soon as the recorder opens; the banner leaves after
 * its ten seconds. (The PREVIEW banner is for the PREVIEW_CLIENT variant only; this build is CLIENT.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class SubscriptionBannerLeanbackTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.67", 18904);
        AppRun.makeTv();
        // Set before the app launches, so the grace state is already in place when the app first
        // reads it.
        sHosts.recorder.setSubscriptionState("cloud_dvr", "grace");
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void cloudDVRGraceOnTheRecorderRaisesTheGraceBannerWhenItOpens() throws Exception {
        AppRun.lastDisconnectWasManual();
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        View screen = activity.getWindow().getDecorView();
        String name = sHosts.recorder.getName();
        // The recorder's name appearing means the list of recorders is up; 60 s allows for a slow
        // first start.
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, name) != null, 60_000));
        // The banner view exists before it is raised; it must not be visible yet, which ties its
        // appearance to opening the recorder.
        BannerView banner = AppRun.findView(screen, BannerView.class);
        assertTrue(!onScreen(banner));

        AppRun.click(AppRun.findText(screen, name));
        // Built from the recorder's expires field through cloudDVRExpiry, so the expected date
        // follows whatever the recorder holds.
        String dated = "Your subscription has expired. Guide data ends on " + DisplayFormatter.formattedDate(cloudDVRExpiry()) + ".";
        AppRun.await(screen, () -> onScreen(banner) && dated.equals(banner.getDetail()), 60_000);
        assertEquals("Cloud DVR Subscription Expired", banner.getTitle());
        // The menu fragment must be shown under the banner.
        assertNotNull(TvScreens.shown(activity.getSupportFragmentManager(), MenuFragmentLeanback.class));

        // Waits for the banner to leave by itself; 30 s is more than its ten seconds.
        AppRun.await(screen, () -> !onScreen(banner), 30_000);
    }

    /**
     * getGlobalVisibleRect returns false when no part of the view is visible on screen.
     */
    private static boolean onScreen(View view) {
        return view.getGlobalVisibleRect(new Rect());
    }

    /**
     * Scans the subscriptions array for kind cloud_dvr and parses its expires string with
     * Instant.parse, which expects ISO-8601 instant form. If none is found it throws
     * AssertionError, which fails the test instead of passing null, which the banner would show as
     * the undated text.
     */
    private static Date cloudDVRExpiry() {
        for (JsonElement subscription : sHosts.recorder.get("/account/subscription").getAsJsonObject().getAsJsonArray("subscriptions")) {
            if (subscription.getAsJsonObject().get("kind").getAsString().equals("cloud_dvr")) {
                return Date.from(Instant.parse(subscription.getAsJsonObject().get("expires").getAsString()));
            }
        }
        throw new AssertionError("no cloud_dvr subscription");
    }
}
