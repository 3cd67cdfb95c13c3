/*
 * Drives the TV settings screen's postal-code flow under Robolectric against hosts shared by the
 * class. The test opens the location row and types into the postal-code dialog. It then polls the
 * view tree with AppRun.runUntil, because lookups and commits finish asynchronously. It checks
 * both the screen and the recorder's /server/location resource: first for a valid change, then
 * with the recorder set to fail the PATCH. postalCodeInput opens the dialog from a row label and
 * is reused for the second round.
 */
package com.raltania.tablo.leanback.settings;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * L31: Settings ▸ Guide ▸ Location ▸ Enter postal code: a malformed code shows the tip, a known one
 * shows its place, Continue commits it to the recorder (postal code and time zone) and Settings shows it;
 * a commit the recorder fails shows its error and keeps the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class EditLocationLeanbackTest {

    /**
     * Started once for the whole class and stopped in stopHosts, so both rounds of the test see
     * one recorder's state.
     */
    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = TvSettingsScreen.startHosts(2);

    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void enteringAPostalCodeMovesTheRecorder() throws Exception {
        FragmentActivity activity = TvSettingsScreen.openSettings(sHosts);
        View screen = activity.getWindow().getDecorView();

        // The row is found by the recorder's current place name.
        EditText code = postalCodeInput(screen, "New York, NY");
        // Kept so later checks look at this dialog, not any dialog opened later.
        Dialog dialog = ShadowDialog.getLatestDialog();

        // A one-digit code is rejected: the tip appears inside the dialog and the dialog stays
        // open.
        code.setText("1");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppRun.runUntil(() -> AppRun.findText(dialog.getWindow().getDecorView(), "That is not a valid postal code.") != null, 10_000));
        assertTrue(dialog.isShowing());

        code.setText("94103");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A valid code closes the dialog and returns to a screen showing the code and a Continue
        // button; polled for up to 20 seconds.
        boolean resolved = AppRun.runUntil(() -> !dialog.isShowing() && AppRun.findText(screen, "Continue") != null
                && AppRun.visibleText(screen).stream().anyMatch(t -> t.contains("94103")), 20_000);
        // On failure, the visible text of the screen becomes the assertion message.
        assertTrue(AppRun.visibleText(screen).toString(), resolved);
        assertTrue(AppRun.findText(screen, "Time Zone") != null && AppRun.findText(screen, "Pacific Standard Time (-08:00)") != null);

        AppRun.click(AppRun.findText(screen, "Continue"));
        // Continue writes both the postal code and the matching time zone ID to the recorder's
        // location.
        assertTrue(AppRun.runUntil(() -> sHosts.recorder.get("/server/location").toString().contains("94103"), 20_000));
        assertTrue(sHosts.recorder.get("/server/location").toString().contains("America/Los_Angeles"));
        boolean shown = AppRun.runUntil(() -> AppRun.findText(screen, "San Francisco, CA") != null, 20_000);
        assertTrue(AppRun.visibleText(screen).toString(), shown);

        // A commit the recorder fails leaves the screen up with its error, and the location as it was.
        code = postalCodeInput(screen, "San Francisco, CA");
        code.setText("10001");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, "Continue") != null && AppRun.visibleText(screen).stream().anyMatch(t -> t.contains("10001")), 20_000));
        // From here the recorder fails PATCH requests to the location, so this Continue's commit
        // fails.
        sHosts.recorder.setFailing("PATCH /server/location");
        AppRun.click(AppRun.findText(screen, "Continue"));
        boolean failed = AppRun.runUntil(() -> AppRun.findText(screen, "Unable to save location") != null, 20_000);
        assertTrue(AppRun.visibleText(screen).toString(), failed);
        // The failed commit must leave the recorder holding the earlier code.
        assertTrue(sHosts.recorder.get("/server/location").toString().contains("94103"));
    }

    /** Opens the location from its Settings row, then Enter postal code; returns the dialog's input. */
    private static EditText postalCodeInput(View screen, String row) throws Exception {
        AppRun.click(TvSettingsScreen.scrollTo(screen, row));
        assertTrue(AppRun.runUntil(() -> screen.findViewById(R.id.buttonContainer) != null, 20_000));
        // Falls back to the first TextView in the button container when no visible text starts
        // with "Enter".
        TextView enter = AppRun.findView(screen.findViewById(R.id.buttonContainer), TextView.class);
        for (String text : AppRun.visibleText(screen.findViewById(R.id.buttonContainer))) {
            // The loop overwrites enter on each match, so the last text starting with "Enter"
            // wins; that text is looked up on the whole screen.
            if (text.startsWith("Enter")) enter = AppRun.findText(screen, text);
        }
        AppRun.click(enter);
        // Waits up to 30 seconds for a dialog that is showing.
        assertTrue(AppRun.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30_000));
        return ShadowDialog.getLatestDialog().findViewById(R.id.postalCodeInput);
    }
}
