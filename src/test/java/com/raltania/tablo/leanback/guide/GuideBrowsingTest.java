package com.raltania.tablo.leanback.guide;

import android.view.KeyEvent;

import com.raltania.stubs.hosts.AppRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L17: the menu's Prime Time, TV Shows, Movies and Sports show the stand-in's guide, with their sub-menus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class GuideBrowsingTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        // Each test class shown takes its own loopback address and port for its hosts.
        sHosts = AppRun.startHosts("127.0.0.60", 18860);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void eachGuideMenuListsItsShows() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.focus("TV Shows");
        run.waitFor("Harbor Lights");
        // The printed screen text only goes to the run's log; no assertion reads it.
        System.out.println("TV Shows: " + AppRun.visibleText(run.screen));
        run.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        run.focus("Genres");
        run.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        run.focus("Cooking");
        run.waitFor("Kitchen Table");
        System.out.println("Genres: " + AppRun.visibleText(run.screen));
        run.menu("Movies");
        run.waitFor("The Long Road");
        System.out.println("Movies: " + AppRun.visibleText(run.screen));
        run.menu("Sports");
        run.waitFor("College Football");
        run.menu("Prime Time");
        run.waitFor("Prime Time  ›  All");
        System.out.println("Prime Time: " + AppRun.visibleText(run.screen));
    }
}
