package com.raltania.tablo.leanback.recordings;

import static org.junit.Assert.assertTrue;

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
        run.tap("Recordings");
        run.waitFor("Harbor Lights");
        run.waitFor("The Long Road");
        run.waitFor("College Football");
        run.tap("Recent");
        run.waitFor("Evening News");
        run.waitFor("Recording now");
        run.tap("TV Shows");
        run.waitFor("Kitchen Table");
        run.tap("Movies");
        run.waitFor("The Long Road");
        run.tap("Sports");
        run.waitFor("College Football");
    }
}
