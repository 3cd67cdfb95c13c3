package com.raltania.tablo.leanback.tablo;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
import com.raltania.tablo.leanback.ui.setup.steps.hdmiunsupported.HDMISetupNotSupportedFragment;
import com.raltania.tablo.leanback.ui.tablo.NoSubscriptionHDMIBarrierFragment;
import com.raltania.tablo.leanback.ui.tablomanagement.TabloManagerContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.updaterequired.UpdateRequiredFragmentLeanback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * L12 and L8 from the start: an HDMI recorder without a guide subscription is barred until the
 * stand-in's guide turns trial (its setup then reported incomplete shows the L7j pane "cannot be set
 * up from this app"), and barred again when it expires; the bar's button deselects it.
 * Chosen again on firmware 2.2.10 (below the updatable 2.2.18) it shows "firmware too old", whose
 * close button deselects it too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class RecorderBarriersTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.43", 18824);
        // An HDMI product with an expired guide subscription makes the first open land on the
        // subscription bar.
        sHosts.recorder.setProduct("tablo_hdmi");
        sHosts.recorder.setSubscriptionState("guide", "expired");
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void hdmiBarrierThenFirmwareTooOld() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        FragmentManager fragments = activity.getSupportFragmentManager();
        View screen = activity.getWindow().getDecorView();
        String name = sHosts.recorder.getName();

        TvScreens.await(fragments, screen, () -> TvScreens.shown(fragments, NoSubscriptionHDMIBarrierFragment.class) != null
                && AppRun.findText(screen, "A subscription is needed to use this recorder.") != null, 60_000);
        // Changing the subscription to trial lifts the bar with no click. The test only waits for
        // the menu.
        sHosts.recorder.setSubscriptionState("guide", "trial");
        TvScreens.await(fragments, screen, () -> TvScreens.shown(fragments, MenuFragmentLeanback.class) != null, 60_000);
        // L7j: an HDMI recorder cannot be set up from this (remote-server) build
        sHosts.recorder.setSetupCompleted(false);
        TvScreens.await(fragments, screen, () -> TvScreens.shown(fragments, HDMISetupNotSupportedFragment.class) != null
                && AppRun.findText(screen, "This recorder can't be set up from this app.") != null && AppRun.findText(screen, "Exit") != null, 60_000);
        // Setup has to be marked complete again before the subscription expires. Otherwise the
        // next pane would be the setup one rather than the bar.
        sHosts.recorder.setSetupCompleted(true);
        TvScreens.await(fragments, screen, () -> TvScreens.shown(fragments, MenuFragmentLeanback.class) != null, 60_000);
        sHosts.recorder.setSubscriptionState("guide", "expired");
        TvScreens.await(fragments, screen, () -> TvScreens.shown(fragments, NoSubscriptionHDMIBarrierFragment.class) != null
                && AppRun.findText(screen, "Disconnect") != null, 60_000);
        // Disconnect on the bar deselects the recorder, and the recorder list comes back.
        AppRun.click(AppRun.findText(screen, "Disconnect"));
        assertTrue(TvScreens.describe(fragments, screen), TvScreens.settled(fragments, TabloManagerContentFragmentLeanback.class, 60_000));

        // The product goes back to "tablo" so the next open is not barred as HDMI. Both values are
        // set before the click, so that open reads them.
        sHosts.recorder.setProduct("tablo");
        sHosts.recorder.setVersion("2.2.10");
        // The name was read before any change, so the same card in the list is chosen.
        AppRun.click(AppRun.findText(screen, name));
        TvScreens.await(fragments, screen, () -> TvScreens.shown(fragments, UpdateRequiredFragmentLeanback.class) != null
                && AppRun.findText(screen, "The software on your recorder is too old to be updated from this app.") != null, 60_000);
        // Close deselects the recorder too: the list comes back showing the recorder's name.
        AppRun.click(AppRun.findText(screen, "Close"));
        TvScreens.await(fragments, screen, () -> TvScreens.shown(fragments, TabloManagerContentFragmentLeanback.class) != null
                && AppRun.findText(screen, name) != null, 60_000);
    }
}
