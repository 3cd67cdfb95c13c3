package com.raltania.tablo.mobile.ui.tablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.stubs.hosts.CastStandIn;
import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.PhoneScreen;
import com.raltania.tablo.mobile.ui.menu.MainMenuDrawer;
import com.raltania.tablo.mobile.ui.tablomanagement.TabloManagerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * M3, M4, M5, M9, M10: a recorder not set up shows the error whose Disconnect returns to the list; once
 * set up, the drawer shows the recorder's header, the options and Disconnect, Live TV (the start option)
 * and Settings open the code's placeholders, the cast button stays hidden with no cast device, the
 * recorder's maintenance shows until it is ready again, and Disconnect returns to the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastStandIn.Context.class, CastStandIn.Sessions.class})
public class PhoneRecorderContainerTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        // Each test class here uses its own loopback address and port.
        sHosts = AppRun.startHosts("127.0.0.92", 18894);
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void errorThenDrawerAndDisconnect() throws Exception {
        // Set before launch, so the first open shows the setup error.
        sHosts.recorder.setSetupCompleted(false);
        AppRun.lastDisconnectWasManual();
        Activity activity = AppRun.launch();
        View screen = activity.getWindow().getDecorView();
        String name = sHosts.recorder.getName();
        PhoneScreen.await(screen, "step 1", () -> listShows(screen, name), 60_000);

        AppRun.click(AppRun.findText(screen, name));
        PhoneScreen.await(screen, "step 2", () -> AppRun.findText(screen, "Tablo initial setup is not currently supported by this app.") != null, 60_000);
        assertNotNull(AppRun.findText(screen, "Setup Incomplete"));
        AppRun.click(AppRun.findText(screen, "Disconnect"));
        PhoneScreen.await(screen, "step 3", () -> listShows(screen, name), 60_000);

        // Set before the recorder is opened again, so this time it opens to the menu.
        sHosts.recorder.setSetupCompleted(true);
        AppRun.click(AppRun.findText(screen, name));
        PhoneScreen.await(screen, "step 4", () -> screen.findViewById(R.id.drawer) instanceof MainMenuDrawer, 60_000);
        // Live TV is the start option, and the code shows this placeholder for it.
        PhoneScreen.await(screen, "step 5", () -> AppRun.findText(screen, "LIVE_TV Not Implemented!") != null, 30_000);
        assertEquals(View.GONE, screen.findViewById(R.id.media_route_button).getVisibility());

        DrawerLayout drawerLayout = screen.findViewById(R.id.drawer_layout);
        View drawer = screen.findViewById(R.id.drawer);
        PhoneScreen.openDrawer(screen);
        // The recorder's name reads dark on the white drawer.
        assertTrue(Color.luminance(AppRun.findText(drawer, name).getCurrentTextColor()) < 0.2f);
        for (String option : new String[] {"Live TV", "Recordings", "Prime Time", "TV Shows", "Movies", "Sports", "Scheduled", "Settings"}) {
            assertNotNull(option, AppRun.findText(drawer, option));
        }
        // Disconnect is at the end of the drawer and only found after scrolling there.
        PhoneScreen.scrollDrawerToEnd(screen);
        PhoneScreen.await(screen, "Disconnect in the drawer", () -> AppRun.findText(drawer, "Disconnect") != null, 30_000);
        AppRun.click(AppRun.findText(drawer, "Settings"));
        PhoneScreen.await(screen, "step 7", () -> AppRun.findText(screen, "SETTINGS Not Implemented!") != null, 30_000);

        // M3: while the recorder is in maintenance the container says so; once ready the menu is back.
        sHosts.recorder.setAvailability("maintenance");
        PhoneScreen.await(screen, "maintenance", () -> AppRun.findText(screen, "The recorder is in maintenance mode") != null, 30_000);
        sHosts.recorder.setAvailability("ready");
        // Both must hold: the menu drawer is back, and the maintenance message is gone.
        PhoneScreen.await(screen, "menu after maintenance", () -> screen.findViewById(R.id.drawer) instanceof MainMenuDrawer
                && AppRun.findText(screen, "The recorder is in maintenance mode") == null, 30_000);

        PhoneScreen.chooseInDrawer(screen, "Disconnect");
        PhoneScreen.await(screen, "step 8", () -> listShows(screen, name), 60_000);

    }

    private static boolean listShows(View screen, String name) {
        // False until the recorder list exists and lists the name.
        View list = AppRun.findView(screen, TabloManagerView.class);
        return list != null && AppRun.findText(list, name) != null;
    }
}
