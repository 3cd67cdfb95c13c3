/*
 * Renames the recorder from the TV settings screen and checks that the new name reaches the
 * recorder and then shows on settings. The settings helper starts the hosts with argument 1 and
 * opens settings. The test opens the Edit row and waits for the name field to hold the current
 * name and for the prompt to appear. It then types a new name and submits it with the keyboard's
 * Done action, not a button.
 */
package com.raltania.tablo.leanback.settings;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L30: Settings ▸ About ▸ Name ▸ Edit, type a new name and confirm: the recorder is renamed and Settings shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class EditRecorderNameLeanbackTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = TvSettingsScreen.startHosts(1);

    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void renamingTheRecorderReachesItAndShows() throws Exception {
        FragmentActivity activity = TvSettingsScreen.openSettings(sHosts);
        View screen = activity.getWindow().getDecorView();

        AppRun.click(TvSettingsScreen.scrollTo(screen, "Edit"));
        // Waiting until the field holds the current name means it has been filled before setText
        // replaces its text.
        assertTrue(AppRun.runUntil(() -> {
            EditText input = screen.findViewById(R.id.name);
            return input != null && AppRun.onScreen(input) && "Stand-in Recorder".contentEquals(input.getText())
                    && AppRun.findText(screen, "Enter a new name for your recorder.") != null;
        }, 20_000));
        EditText input = screen.findViewById(R.id.name);
        input.setText("Den Recorder");
        // The Done editor action on the field is what submits the name; no save button is pressed.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // getName reads the name the hosts now hold, so this shows the request arrived.
        assertTrue(AppRun.runUntil(() -> sHosts.recorder.getName().equals("Den Recorder"), 20_000));
        // No EditText left means the edit screen has closed, and the new name must then be visible
        // on settings.
        boolean back = AppRun.runUntil(() -> AppRun.findView(screen, EditText.class) == null
                && AppRun.findText(screen, "Den Recorder") != null, 20_000);
        assertTrue(AppRun.visibleText(screen).toString(), back);
    }
}
