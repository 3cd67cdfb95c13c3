/*
 * Drives the TV app from the recorder menu into Scheduled and checks that a show set to record
 * appears there beside the add entry, then moves right into Coming Soon and waits for an upcoming
 * episode. Hosts start once for the class and stop after it, so the test runs against one recorder
 * state prepared before launch.
 */
package com.raltania.tablo.leanback.guide;

import android.view.KeyEvent;

import com.raltania.stubs.hosts.AppRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L24: Scheduled lists the shows the recorder will record (All) and their coming airings (Coming Soon). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class ScheduledTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.63", 18866);
        // The rule is set before the app starts, so Scheduled already lists series 10 when the
        // screen first loads.
        sHosts.recorder.setScheduleRule("/guide/series/10", "all");
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void scheduledListsShowsAndComingAirings() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.focus("Scheduled");
        run.waitFor("Harbor Lights");
        run.waitFor("+ Add New");
        System.out.println("Scheduled: " + AppRun.visibleText(run.screen));
        // Right moves the focus from the Scheduled option into its sub-menu, where Coming Soon can
        // then take the focus.
        run.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        run.focus("Coming Soon");
        run.waitFor("4. Fog Bank");
        System.out.println("Coming soon: " + AppRun.visibleText(run.screen));
    }
}
