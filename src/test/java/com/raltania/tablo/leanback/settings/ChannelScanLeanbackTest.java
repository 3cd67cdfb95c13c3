/*
 * Runs a channel rescan from the TV settings and checks that saving the chosen channels commits
 * the scan on the recorder. The settings helper starts the hosts with argument 3 and opens
 * settings. The test opens the lineup row reading 4 channels, starts a rescan and waits for 5
 * found channels. It checks that WSTA is preselected and WSTE is not, selects WSTE, commits, and
 * waits for the row to read 5 channels.
 */
package com.raltania.tablo.leanback.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.ui.channelscan.ChannelView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L32: Settings ▸ Guide ▸ Channel Lineup: rescan finds the seed's channels on the air (those in the lineup chosen), choose the new one, save: the recorder's lineup grows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class ChannelScanLeanbackTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = TvSettingsScreen.startHosts(3);

    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void rescanAndSaveAddsTheChosenChannel() throws Exception {
        FragmentActivity activity = TvSettingsScreen.openSettings(sHosts);
        View screen = activity.getWindow().getDecorView();

        AppRun.click(TvSettingsScreen.scrollTo(screen, "4 channels"));
        // Both checks are needed: the rescan button may exist in the layout before it is actually
        // visible.
        assertTrue(AppRun.runUntil(() -> screen.findViewById(R.id.rescanAction) != null && screen.findViewById(R.id.rescanAction).isShown(), 20_000));
        AppRun.click(screen.findViewById(R.id.rescanAction));
        // All four texts are required in one poll, so the test never reads a half-drawn scan
        // result.
        boolean found = AppRun.runUntil(() -> AppRun.findText(screen, "WSTE") != null && AppRun.findText(screen, "Found 5 channels") != null
                && AppRun.findText(screen, "Channels") != null && AppRun.findText(screen, "Scan Again") != null, 30_000);
        assertTrue(AppRun.visibleText(screen).toString(), found);
        assertTrue(sHosts.recorder.getRequests().contains("POST /channels/scans"));
        // rowOf climbs from the label to its ChannelView row; the row's selection marks a channel
        // that will be kept.
        assertTrue(TvSettingsScreen.rowOf(AppRun.findText(screen, "WSTA"), ChannelView.class).isSelected());
        assertFalse(TvSettingsScreen.rowOf(AppRun.findText(screen, "WSTE"), ChannelView.class).isSelected());

        AppRun.click(AppRun.findText(screen, "WSTE"));
        // A half-second pause lets the WSTE selection take effect before committing.
        AppRun.runUntil(() -> false, 500);
        AppRun.click(screen.findViewById(R.id.commitChannelsAction));
        // The commit path carries a scan id between the fixed parts, so it is matched by prefix
        // and suffix instead of exact text.
        boolean saved = AppRun.runUntil(() -> sHosts.recorder.getRequests().stream().anyMatch(r -> r.startsWith("POST /channels/scans/") && r.endsWith("/commit")), 30_000);
        assertTrue(sHosts.recorder.getRequests().toString(), saved);
        // 4 channels before the scan plus WSTE gives 5 on the settings row.
        boolean shown = AppRun.runUntil(() -> AppRun.findText(screen, "5 channels") != null, 20_000);
        assertTrue(AppRun.visibleText(screen).toString(), shown);
    }
}
