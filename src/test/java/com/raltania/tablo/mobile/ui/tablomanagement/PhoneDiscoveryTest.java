/*
 * Runs discovery end to end on the phone against a single recorder host started once for the
 * class. The test waits for the app to pick the recorder, then disconnects to reach the list. It
 * writes pairing info straight into the PairingManager and rescans. It reads the More info dialog
 * before and after Forget changes that pairing.
 */
package com.raltania.tablo.mobile.ui.tablomanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.stubs.hosts.CastStandIn;
import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.PhoneScreen;
import com.raltania.tablo.mobile.ui.menu.MainMenuDrawer;
import com.raltania.tablo.model.pairing.PairingManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * M1: the scan on show chooses the lone recorder by itself; after Disconnect the list shows it, pull to
 * refresh scans again, More info shows the device, Forget deletes the pairing and scans again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastStandIn.Context.class, CastStandIn.Sessions.class})
public class PhoneDiscoveryTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.90", 18890);
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void loneRecorderIsChosenThenListedInfoShownAndForgotten() throws Exception {
        String serverId = sHosts.recorder.getServerId();
        Activity activity = AppRun.launch();
        View screen = activity.getWindow().getDecorView();
        String name = sHosts.recorder.getName();
        // With only one recorder found, the app opens it and shows the main menu drawer without a
        // tap.
        PhoneScreen.await(screen, "step 1", () -> screen.findViewById(R.id.drawer) instanceof MainMenuDrawer, 60_000);

        PhoneScreen.chooseInDrawer(screen, "Disconnect");
        // After Disconnect, the recorder appears as an entry in the list view.
        PhoneScreen.await(screen, "step 2", () -> {
            View list = AppRun.findView(screen, TabloManagerView.class);
            return list != null && AppRun.findText(list, name) != null;
        }, 60_000);

        // As if the phone had paired with it for remote viewing (the stand-in has no WAMP): the rescan shows it paired.
        PairingManager pairing = new TabloManagerContentController().tabloManagerVM.getPairingManager();
        // The info is saved under the recorder's server ID, so the rescan reads it back as paired.
        pairing.savePairingInfoForTablo(new PairingManager.PairingInfo.WampPaired(serverId, "client", "key", "device"));
        SwipeRefreshLayout refresh = AppRun.findView(screen, SwipeRefreshLayout.class);
        PhoneScreen.pullToRefresh(screen);
        // Waiting first for refreshing to start keeps step 4 from passing on the list shown before
        // the rescan.
        PhoneScreen.await(screen, "step 3", refresh::isRefreshing, 30_000);
        PhoneScreen.await(screen, "step 4", () -> !refresh.isRefreshing() && AppRun.findText(screen, name) != null, 60_000);

        AppRun.click(AppRun.findView(screen, DiscoveredTabloView.class).findViewById(R.id.more_button));
        PhoneScreen.choosePopupItem("More info");
        // The condition holds at once; the call serves as a brief pause before the latest dialog
        // is read.
        AppRun.runUntil(() -> true, 100);
        Dialog info = ShadowDialog.getLatestDialog();
        View dialogView = info.getWindow().getDecorView();
        assertNotNull(AppRun.findText(dialogView, "Tablo Information"));
        assertNotNull(AppRun.findText(dialogView, name));
        // "Paired" comes from the WampPaired info saved above.
        assertNotNull(AppRun.findText(dialogView, "Paired"));
        AppRun.click(AppRun.findText(dialogView, "Dismiss"));
        AppRun.runUntil(() -> true, 100);
        assertFalse(info.isShowing());

        AppRun.click(AppRun.findView(screen, DiscoveredTabloView.class).findViewById(R.id.more_button));
        PhoneScreen.choosePopupItem("Forget");
        // This is checked right after the choice, so Forget must have replaced the saved pairing
        // with NotPaired by the time choosePopupItem returns.
        assertEquals(new PairingManager.PairingInfo.NotPaired(serverId), pairing.readPairingInfoForTablo(serverId));
        // Forget also scans again, and the list must settle with the recorder still in it.
        PhoneScreen.await(screen, "step 5", () -> !refresh.isRefreshing() && AppRun.findText(screen, name) != null, 60_000);
        AppRun.click(AppRun.findView(screen, DiscoveredTabloView.class).findViewById(R.id.more_button));
        PhoneScreen.choosePopupItem("More info");
        AppRun.runUntil(() -> true, 100);
        // The new dialog must reflect the forgotten pairing.
        assertNotNull(AppRun.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Not Paired"));
    }
}
