package com.raltania.tablo.leanback.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ModalButtonRowView;
import com.raltania.tablo.leanback.ui.settings.sectionlist.rows.ToggleButtonRowView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L29: Menu ▸ Settings lists the sections; a change there reaches the stand-in and shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class SettingsSectionsLeanbackTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = TvSettingsScreen.startHosts(0);

    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void settingsShowTheRecorderAndChangesReachIt() throws Exception {
        FragmentActivity activity = TvSettingsScreen.openSettings(sHosts);
        View screen = activity.getWindow().getDecorView();

        // Subscription: status text, Refresh asks the recorder.
        assertNotNull(AppRun.findText(screen, "Your subscription is active."));
        // Scrolling first brings the row on screen so the click reaches it.
        AppRun.click(TvSettingsScreen.scrollTo(screen, "Refresh"));
        assertTrue(AppRun.runUntil(() -> sHosts.recorder.getRequests().contains("POST /account/subscription/refresh"), 20_000));

        // Storage: the seed's drive shows ready (no status line); auto delete switched off on the recorder.
        TvSettingsScreen.scrollTo(screen, "Stand-in Drive");
        assertNull(AppRun.findText(screen, "The drive has an error"));
        ToggleButtonRowView autoDelete = TvSettingsScreen.rowOf(TvSettingsScreen.scrollTo(screen, "Auto Delete"), ToggleButtonRowView.class);
        assertTrue(autoDelete.isChecked());
        // Clicks the switch view, not the row. The recorder must change first, then the switch
        // follows it.
        autoDelete.getSwitchView().performClick();
        // Setting values are compared as text, such as "false", "off" and "true".
        boolean autoDeleteOff = AppRun.runUntil(() -> "false".equals(setting("auto_delete_recordings")), 20_000);
        assertTrue(sHosts.recorder.getRequests().toString(), autoDeleteOff);
        assertTrue(AppRun.runUntil(() -> !autoDelete.isChecked(), 30_000));

        // General: the LED switch turns the recorder's LED off and shows it off.
        ToggleButtonRowView led = TvSettingsScreen.rowOf(TvSettingsScreen.scrollTo(screen, "LED"), ToggleButtonRowView.class);
        assertTrue(led.isChecked());
        led.getSwitchView().performClick();
        assertTrue(AppRun.runUntil(() -> "off".equals(setting("led")), 20_000));
        assertTrue(AppRun.runUntil(() -> !led.isChecked(), 30_000));

        // General: a row's label and its value show side by side.
        TextView quality = TvSettingsScreen.scrollTo(screen, "Recording Quality");
        TextView value = AppRun.findText(TvSettingsScreen.rowOf(quality, ModalButtonRowView.class), "High (720p, 5 Mbps)");
        // The value sits to the right of the label: its left edge is past the label's right edge.
        assertTrue(value != null && value.getLeft() > quality.getRight());

        // General: commercial skip shows only with premium services active (a trial no longer counts after 2022-08-24).
        sHosts.recorder.setSubscriptionState("comskip", "trial");
        // 3 s for the screen to take in the trial, so the absence below is not simply a refresh
        // that hasn't happened yet.
        AppRun.runUntil(() -> false, 3_000);
        // Scrolls to the neighbouring row, since Commercial Skip itself should be absent.
        TvSettingsScreen.scrollTo(screen, "Fast Live TV Startup");
        assertNull(AppRun.findText(screen, "Commercial Skip"));
        sHosts.recorder.setSubscriptionState("comskip", "active");
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, "Commercial Skip") != null, 20_000));

        // Scheduling: don't record duplicates.
        ToggleButtonRowView duplicates = TvSettingsScreen.rowOf(TvSettingsScreen.scrollTo(screen, "Don't Record Duplicates"), ToggleButtonRowView.class);
        // Starts off on the recorder.
        assertFalse(duplicates.isChecked());
        duplicates.getSwitchView().performClick();
        assertTrue(AppRun.runUntil(() -> "true".equals(setting("exclude_duplicates")), 20_000));
        assertTrue(AppRun.runUntil(duplicates::isChecked, 30_000));

        // Guide: Update asks the recorder to refresh its guide.
        AppRun.click(TvSettingsScreen.scrollTo(screen, "Update"));
        assertTrue(AppRun.runUntil(() -> sHosts.recorder.getRequests().contains("POST /server/guide/refresh"), 20_000));

        // About: firmware shown, data collection switched off on the recorder.
        TvSettingsScreen.scrollTo(screen, "Firmware Version");
        assertNotNull(AppRun.findText(screen, "2.2.42 (revision 4200)"));
        // The recorder's address shows in About along with the firmware.
        assertNotNull(AppRun.findText(screen, "127.0.0.80"));
        ToggleButtonRowView data = TvSettingsScreen.rowOf(TvSettingsScreen.scrollTo(screen, "Data Collection"), ToggleButtonRowView.class);
        // Here the whole row is clicked instead of its switch.
        data.performClick();
        boolean off = AppRun.runUntil(() -> "false".equals(setting("data_collection")), 20_000);
        assertTrue(sHosts.recorder.getRequests() + " " + sHosts.recorder.get("/settings/info"), off);
    }

    /**
     * Read with getAsString, so a JSON true or false comes back as "true" or "false".
     */
    private static String setting(String name) {
        return sHosts.recorder.get("/settings/info").getAsJsonObject().get(name).getAsString();
    }
}
