/*
 * Checks that the menu's Recordings entry lists the recordings held by the recorder that the test
 * hosts serve, first all together and then under its Recent, TV Shows, Movies and Sports filters.
 * The hosts start once for the class and stop after it. The test only focuses entries and never
 * taps them, so each filter's content must appear on focus alone.
 */
package com.raltania.tablo.leanback.recordings;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.guide.TvGuideRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L25: Menu ▸ Recordings lists the stand-in's recordings: all, recent, TV shows, movies, sports. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class RecordingsListTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.70", 18870);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void recordingsListShowsTheStandInsRecordings() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.focus("Recordings");
        run.waitFor("Harbor Lights");
        run.waitFor("The Long Road");
        run.waitFor("College Football");
        // Moves focus from the menu into the Recordings pane so that the filter entries can be
        // focused next. The breadcrumb text waited on after it confirms the Recent filter took
        // effect.
        run.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        run.focus("Recent");
        run.waitFor("Recordings  ›  Recent");
        run.waitFor("Evening News");
        // The Recent filter must also show the in-progress label, not only the finished items.
        run.waitFor("Recording now");
        run.focus("TV Shows");
        run.waitFor("Kitchen Table");
        run.focus("Movies");
        run.waitFor("The Long Road");
        run.focus("Sports");
        run.waitFor("College Football");
    }
}
