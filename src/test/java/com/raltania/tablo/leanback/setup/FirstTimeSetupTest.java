/*
 * Walks a recorder that has not finished setup through every wizard step, from the welcome screen
 * to the menu, and checks both what each screen shows and what the recorder host stored. The
 * host's state is changed between waits to drive the storage, channel and guide steps. The await
 * and clickWhenEnabled helpers wait on the visible fragment and text until a deadline before each
 * action, and each failed assertion message includes TvScreens.describe. Both helpers read
 * mFragments and mScreen, so the test sets those fields before its first call to either.
 */
package com.raltania.tablo.leanback.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
import com.raltania.tablo.leanback.ui.setup.steps.SetupChannelsFragment;
import com.raltania.tablo.leanback.ui.setup.steps.antenna.SetupAntennaFragment;
import com.raltania.tablo.leanback.ui.setup.steps.complete.SetupCompleteFragment;
import com.raltania.tablo.leanback.ui.setup.steps.guide.SetupGuideFragment;
import com.raltania.tablo.leanback.ui.setup.steps.location.SetupLocationFragment;
import com.raltania.tablo.leanback.ui.setup.steps.storage.formatfailed.StorageFormatFailedFragment;
import com.raltania.tablo.leanback.ui.setup.steps.storage.formatting.StorageFormatInProgressFragment;
import com.raltania.tablo.leanback.ui.setup.steps.storage.maintenance.StorageMaintenanceFragment;
import com.raltania.tablo.leanback.ui.setup.steps.storage.ready.StorageReadyFragment;
import com.raltania.tablo.leanback.ui.setup.steps.storage.requiresformat.StorageRequiresFormatFragment;
import com.raltania.tablo.leanback.ui.setup.steps.storage.requiresreconnect.StorageRequiresReconnectFragment;
import com.raltania.tablo.leanback.ui.setup.steps.storage.unavailable.StorageUnavailableFragment;
import com.raltania.tablo.leanback.ui.setup.steps.welcome.WelcomeFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * L7 from the start: a recorder whose setup is not complete walks the wizard step by step — welcome,
 * (no update on offer: software upgrade passes), antenna, location (a ZIP code, first a too-short
 * one that shows the tip, then one the stand-in resolves and stores), storage through each drive
 * state the stand-in reports, and formatting the drive on the stand-in after confirming; then, on a
 * recorder with no channels yet, the channel scan the step starts (choosing one of the channels it finds and
 * committing it), the guide download's progress until the stand-in has it seeded, and continue on the
 * complete screen once the stand-in reports setup complete, which opens the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class FirstTimeSetupTest {

    /**
     * One recorder host for the whole class: started once in startHosts and stopped in stopHosts,
     * so the steps of the single test all see the state it builds up.
     */
    private static AppRun sHosts;
    /**
     * Set at the start of the test; await and clickWhenEnabled need it and fail if it is still
     * null.
     */
    private FragmentManager mFragments;
    private View mScreen;

    @BeforeClass
    public static void startHosts() throws Exception {
        // The recorder is configured before makeTv and before any launch, so the app's first look
        // at it already finds setup incomplete.
        sHosts = AppRun.startHosts("127.0.0.44", 18848);
        sHosts.recorder.setSetupCompleted(false);
        // An unseeded guide and an empty channel list make the wizard run the channel scan and the
        // guide download instead of skipping them.
        sHosts.recorder.setGuideSeeded(false);
        sHosts.recorder.clearChannels();
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void wizardStepByStepToTheMenu() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        mFragments = activity.getSupportFragmentManager();
        mScreen = activity.getWindow().getDecorView();

        await(WelcomeFragment.class, "Welcome");
        clickWhenEnabled(R.id.button, "Get Started");
        await(SetupAntennaFragment.class, "Connect Your Antenna");
        clickWhenEnabled(R.id.button, "Continue");

        // The ZIP prompt is awaited on its own because the location fragment can be shown before
        // its text is laid out.
        await(SetupLocationFragment.class);
        assertTrue(AppRun.runUntil(() -> AppRun.findText(mScreen, "Enter ZIP Code") != null, 30_000));
        AppRun.click(AppRun.findText(mScreen, "Enter ZIP Code"));
        // Clicking the ZIP prompt opens a dialog that is not part of the fragment views, so the
        // dialog is found through Robolectric's ShadowDialog.
        assertTrue(AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30_000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.postalCodeInput);
        // A one-digit ZIP code is rejected and the tip becomes visible during onEditorAction
        // itself, so the check below has no wait.
        input.setText("1");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tipText).getVisibility());
        input.setText("94103");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // After a ZIP code is accepted, the location screen shows it; describe is computed once,
        // before the wait, and becomes the failure message.
        assertTrue(TvScreens.describe(mFragments, mScreen), AppRun.runUntil(() -> AppRun.visibleText(mScreen).stream().anyMatch(t -> t.contains("94103")), 30_000));
        AppRun.click(AppRun.findText(mScreen, "Continue"));
        // Continue must be pressed before the host stores the postal code; the wait polls the
        // host's /server/location until it reads "94103".
        assertTrue(AppRun.runUntil(() -> "94103".equals(postalCode()), 30_000));
        // The host resolves the ZIP code to a place name and stores it with the location, and the
        // test checks that stored name.
        assertEquals("San Francisco, CA", sHosts.recorder.get("/server/location").getAsJsonObject().getAsJsonObject("location").get("name").getAsString());

        // Every setDrive call below changes drive 0's report, and the storage step switches
        // screens to follow it. The order runs through ready, unavailable, maintenance,
        // formatting, format failed, reconnect and format required, and each await confirms the
        // matching fragment and its text.
        await(StorageReadyFragment.class, "Your drive is ready for recordings.");
        // With the second argument false the step shows unavailable, even though the last value is
        // "ready".
        sHosts.recorder.setDrive(0, false, "none", "ready");
        await(StorageUnavailableFragment.class, "Connect a USB drive to record.", "Continue Without Storage");
        sHosts.recorder.setDrive(0, true, "none", "maintenance");
        await(StorageMaintenanceFragment.class, "Drive maintenance in progress");
        sHosts.recorder.setDrive(0, true, "none", "formatting");
        await(StorageFormatInProgressFragment.class, "Formatting drive");
        sHosts.recorder.setDrive(0, true, "error", "none");
        await(StorageFormatFailedFragment.class, "The drive could not be formatted.", "Continue Without Storage");
        sHosts.recorder.setDrive(0, true, "none", "none");
        await(StorageRequiresReconnectFragment.class, "Reconnect the drive to continue.", "Continue Without Storage");
        sHosts.recorder.setDrive(0, true, "pending", "none");
        await(StorageRequiresFormatFragment.class, "Continue Without Storage");
        clickWhenEnabled(R.id.buttonEnable, "Format Drive");
        // The ZIP dialog may still be Robolectric's latest dialog, so the wait also requires a
        // different dialog that is showing and offers Format Drive.
        assertTrue(AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Format Drive") != null, 30_000));
        // Confirming in the dialog is what makes the host format the drive. After that the step
        // goes back to ready, and the host reports drive 0 as ready with 0 MiB used.
        AppRun.click(AppRun.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Format Drive"));
        await(StorageReadyFragment.class);
        JsonObject drive = sHosts.recorder.get("/server/harddrives").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("ready", drive.get("busy_state").getAsString());
        assertEquals(0, drive.get("usage_mib").getAsInt());

        clickWhenEnabled(R.id.buttonEnable, "Continue");
        // Leaving storage starts a channel scan. The step is reached only when the scan's results
        // are listed, showing WSTA among the 5 channels it found.
        await(SetupChannelsFragment.class, "Channels", "WSTA", "Found 5 channels");
        assertTrue(sHosts.recorder.getRequests().contains("POST /channels/scans"));
        AppRun.click(AppRun.findText(mScreen, "WSTA"));
        // runUntil with a condition that is never true is a fixed 500 ms pause, which gives the
        // channel selection time to register before Continue.
        AppRun.runUntil(() -> false, 500);
        clickWhenEnabled(R.id.commitChannelsAction, "Continue");

        await(SetupGuideFragment.class, "The recorder is downloading guide data.");
        // A commit is posted to a path like "/channels/scans/<id>/commit", and afterwards the
        // host's channel info holds a committed scan.
        assertTrue(sHosts.recorder.getRequests().stream().anyMatch(r -> r.startsWith("POST /channels/scans/") && r.endsWith("/commit")));
        assertFalse(sHosts.recorder.get("/channels/info").getAsJsonObject().get("committed_scan").isJsonNull());
        ProgressBar bar = mScreen.findViewById(R.id.progress);
        // The bar is read before any download progress is reported, so it starts at 0. The same
        // view is read again after the complete screen shows.
        assertEquals(0, bar.getProgress());
        // Reporting download progress to the host lets the guide step move on; the complete screen
        // appears only once the host marks the guide seeded.
        sHosts.recorder.setGuideDownloadProgress(0f);
        await(SetupCompleteFragment.class, "Setup Complete");
        // The bar must have moved to at least 500 by the time the wizard leaves the guide step.
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() >= 500);
        assertTrue(sHosts.recorder.get("/server/guide/status").getAsJsonObject().get("guide_seeded").getAsBoolean());

        clickWhenEnabled(R.id.button, "Start Watching");
        assertTrue(TvScreens.describe(mFragments, mScreen), AppRun.runUntil(() -> TvScreens.shown(mFragments, MenuFragmentLeanback.class) != null, 60_000));
        // Start Watching opens the menu, and the host then reports setup as completed.
        assertTrue(sHosts.recorder.get("/server/info").getAsJsonObject().get("setup_completed").getAsBoolean());
    }

    /**
     * Reads the postal code the recorder host stored under /server/location.
     */
    private String postalCode() {
        JsonObject location = sHosts.recorder.get("/server/location").getAsJsonObject().getAsJsonObject("location");
        return location.get("postal_code").getAsString();
    }

    /** Waits for the step's screen with these words on it. */
    private void await(Class<? extends Fragment> type, String... words) throws InterruptedException {
        // A step counts as shown only when its fragment is the one TvScreens.shown finds and every
        // given word is on screen together. With no words, the fragment alone is enough.
        assertTrue("not shown: " + type.getSimpleName() + " " + String.join(", ", words) + "; " + TvScreens.describe(mFragments, mScreen),
                AppRun.runUntil(() -> TvScreens.shown(mFragments, type) != null
                        && java.util.Arrays.stream(words).allMatch(w -> AppRun.findText(mScreen, w) != null), 60_000));
    }

    /** Clicks the button once it is enabled and shows its word. */
    private void clickWhenEnabled(int id, String word) throws InterruptedException {
        // A one-slot array, because the lambda cannot assign a local variable. It keeps the view
        // found by the last poll so that exact view is clicked.
        View[] view = new View[1];
        assertTrue(TvScreens.describe(mFragments, mScreen), AppRun.runUntil(() -> (view[0] = TvScreens.shownById(mScreen, id)) != null
                && view[0].isEnabled() && AppRun.findText(view[0], word) != null, 30_000));
        AppRun.click(view[0]);
    }
}
