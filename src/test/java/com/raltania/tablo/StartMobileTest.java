package com.raltania.tablo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.stubs.hosts.CastStandIn;
import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.ActivityMobile;
import com.raltania.tablo.mobile.ui.menu.MainMenuDrawer;
import com.raltania.tablo.mobile.ui.tablomanagement.TabloManagerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start on a phone: LaunchActivity, the recorder list with the stand-in, choosing it gives the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastStandIn.Context.class, CastStandIn.Sessions.class})
public class StartMobileTest {

    // Shared by the test and both class hooks; startHosts sets it before any test runs.
    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.12", 18814);
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void launchListsTheRecorderAndChoosingItOpensTheDrawer() throws Exception {
        AppRun.lastDisconnectWasManual();
        Activity activity = AppRun.launch();
        assertTrue(activity instanceof ActivityMobile);
        View screen = activity.getWindow().getDecorView();
        String name = sHosts.recorder.getName();

        AppRun.await(screen, () -> {
            View list = AppRun.findView(screen, TabloManagerView.class);
            return list != null && AppRun.findText(list, name) != null;
        }, 60_000);

        AppRun.click(AppRun.findText(screen, name));
        // instanceof is also false while the id finds no view, so the wait covers a drawer that is
        // not there yet.
        AppRun.await(screen, () -> screen.findViewById(R.id.drawer) instanceof MainMenuDrawer, 60_000);
        AppRun.click(screen.findViewById(R.id.menu_button));
        DrawerLayout drawerLayout = screen.findViewById(R.id.drawer_layout);
        AppRun.await(screen, () -> drawerLayout.isDrawerOpen(screen.findViewById(R.id.drawer)), 30_000);
    }
}
