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
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateProgressFragment;
import com.raltania.tablo.leanback.ui.softwareupdating.progress.SoftwareUpdateRequiredFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * L9 and L10 from the start: a recorder on 2.2.20 (below the minimum, still updatable) with a
 * release on offer shows "update required"; starting it runs the update on the stand-in, the
 * progress pane follows it to the end, and the recorder on the new version opens the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class RequiredUpdateRunsTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.42", 18844);
        // The version is set before the app starts, so its first look at the recorder already
        // finds 2.2.20. The class doc calls that version below the minimum but still updatable.
        sHosts.recorder.setVersion("2.2.20");
        // This must be the same string the final version check expects. The required pane updates
        // to whatever release is on offer here.
        sHosts.recorder.setAvailableUpdate("2.2.42");
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void requiredUpdateRunsToTheMenu() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        FragmentManager fragments = activity.getSupportFragmentManager();
        View screen = activity.getWindow().getDecorView();

        TvScreens.await(fragments, screen, () -> TvScreens.shown(fragments, SoftwareUpdateRequiredFragment.class) != null
                && AppRun.findText(screen, "A recorder software update is required.") != null, 60_000);

        assertTrue(TvScreens.settled(fragments, SoftwareUpdateRequiredFragment.class, 30_000));
        View start = TvScreens.shownById(screen, R.id.startUpdate);
        // The button may be shown before it is usable, so the click waits until it is enabled and
        // labelled "Update Now".
        TvScreens.await(fragments, screen, () -> start.isEnabled() && AppRun.findText(start, "Update Now") != null, 30_000);
        AppRun.click(start);
        // the stand-in runs the update (download, install) as the progress pane reads its progress
        TvScreens.await(fragments, screen, () -> "2.2.42".equals(sHosts.recorder.get("/server/info").getAsJsonObject().get("version").getAsString())
                && TvScreens.shown(fragments, MenuFragmentLeanback.class) != null, 90_000);
        // When the update has run to the end, the recorder's update state is back to "none". The
        // prompt test shows an offer that has not been taken stays "available".
        assertEquals("none", sHosts.recorder.get("/server/update/info").getAsJsonObject().get("state").getAsString());
    }
}
