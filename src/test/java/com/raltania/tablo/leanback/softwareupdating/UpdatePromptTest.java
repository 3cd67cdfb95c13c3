/*
 * Checks the optional-update prompt: a recorder on a current version with a newer release on offer
 * opens the prompt, which names the new version and offers Update Now and Later. The test presses
 * Later, waits for the prompt to close and the menu to show, and then asks the recorder host
 * whether an update started.
 */
package com.raltania.tablo.leanback.softwareupdating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateAvailableFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * L11 from the start: a recorder on a current version with a newer release on offer opens the
 * menu and prompts for the optional update; Later goes back to the menu and starts nothing on the
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class UpdatePromptTest {

    /**
     * Shared by the single test; started before launch and stopped after the class.
     */
    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.46", 18836);
        // Only the offered release is set, so the recorder keeps the host's own version and the
        // update is optional, not required.
        sHosts.recorder.setAvailableUpdate("2.2.50");
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void optionalUpdateIsPromptedAndLaterDismissesIt() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        FragmentManager fragments = activity.getSupportFragmentManager();
        View screen = activity.getWindow().getDecorView();

        TvScreens.await(fragments, screen, () -> TvScreens.shown(fragments, SoftwareUpdateAvailableFragment.class) != null, 60_000);
        // The prompt's fragment can be shown before its Later button is laid out, so the button is
        // awaited separately before any text is checked.
        TvScreens.await(fragments, screen, () -> TvScreens.shownById(screen, R.id.later) != null, 30_000);
        // The release version appears inside a longer line, so the check matches text that
        // contains it rather than exact text.
        assertTrue(AppRun.visibleText(screen).toString(), AppRun.visibleText(screen).stream().anyMatch(t -> t.contains("2.2.50")));
        assertNotNull(AppRun.findText(screen, "A software update is available for your recorder."));
        assertNotNull(AppRun.findText(screen, "Update Now"));

        AppRun.click(AppRun.findText(screen, "Later"));
        TvScreens.await(fragments, screen, () -> TvScreens.shown(fragments, SoftwareUpdateAvailableFragment.class) == null
                && TvScreens.shown(fragments, MenuFragmentLeanback.class) != null, 30_000);
        // The update state is still "available" after Later, which shows that dismissing the
        // prompt started nothing on the recorder.
        assertEquals("available", sHosts.recorder.get("/server/update/info").getAsJsonObject().get("state").getAsString());
    }
}
