/*
 * Starts the AppRun hosts once for the class under TV qualifiers and stops them after all tests.
 * The test launches the app, checks that the activity is ActivityLeanback, waits for
 * TabloManagerFragmentLeanback to show the recorder's name, clicks that name and waits for
 * MenuFragmentLeanback. shows searches the fragment tree for a visible fragment of the wanted
 * type.
 */
package com.raltania.tablo;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.ui.ActivityLeanback;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
import com.raltania.tablo.leanback.ui.tablomanagement.TabloManagerFragmentLeanback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start on a TV: LaunchActivity, the recorder list with the stand-in, choosing it opens the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class StartLeanbackTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.11", 18812);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void launchListsTheRecorderAndChoosingItOpensTheMenu() throws Exception {
        AppRun.lastDisconnectWasManual();
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        assertTrue(activity instanceof ActivityLeanback);
        View screen = activity.getWindow().getDecorView();
        String name = sHosts.recorder.getName();

        // Both conditions must hold at once: the manager fragment is visible and the recorder's
        // name is on screen; 60_000 is the limit given to await.
        AppRun.await(screen, () -> shows(activity.getSupportFragmentManager(), TabloManagerFragmentLeanback.class)
                && AppRun.findText(screen, name) != null, 60_000);

        AppRun.click(AppRun.findText(screen, name));
        AppRun.await(screen, () -> shows(activity.getSupportFragmentManager(), MenuFragmentLeanback.class), 60_000);
    }

    /**
     * Depth-first search that returns on the first visible match; a fragment's children are
     * searched only if it is added.
     */
    private static boolean shows(FragmentManager fragments, Class<? extends Fragment> type) {
        for (Fragment fragment : fragments.getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) return true;
            if (fragment.isAdded() && shows(fragment.getChildFragmentManager(), type)) return true;
        }
        return false;
    }
}
