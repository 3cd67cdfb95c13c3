/*
 * Exercises the guide's show details end to end. The test first opens Evening News and its focused
 * airing to see Watch, then backs out to open Harbor Lights. There it checks the plot and an
 * episode, taps All airings and polls the recorder until series 10 stores the rule "all". Finally
 * it opens Read More and checks that the pane holds the full plot. The rule helper reads the
 * recorder host's JSON, so the assertion checks the stored rule rather than the screen.
 */
package com.raltania.tablo.leanback.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.ui.common.readmore.ReadMoreFragment;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * L19: a show in the guide opens its details: title, plot, the airings (an airing on now offers Watch); Record All
 * there schedules it on the recorder.
 * L28: the plot's read more then opens the show's full description.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class ShowDetailsTest {

    /**
     * waitFor matches this as a substring of the visible text, and the Read More pane must contain
     * it exactly.
     */
    private static final String PLOT = "A coast guard crew on a small island. When the last ferry of the year leaves, the four of them keep the harbor open through the winter storms, answer every call from the fishing boats and the old lighthouse, and find that the quiet island hides feuds, lost cargo and secrets of its own.";

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.62", 18864);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void showDetailsListAiringsAndRecordAll() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.tap("TV Shows");
        run.tap("Evening News");
        run.waitFor("Local and national news.");
        run.openFocusedAiring();
        run.waitFor("Watch");
        // Back is pressed at most three times and stops as soon as no details fragment is shown,
        // so the list is reached whether leaving takes one press or more.
        for (int i = 0; i < 3 && run.shown(GuideShowDetailsFragment.class) != null; i++) run.press(KeyEvent.KEYCODE_BACK);
        run.tap("Harbor Lights");
        assertTrue(TvGuideRun.until(() -> run.shown(GuideShowDetailsFragment.class) != null, 30_000));
        run.waitFor(PLOT);
        run.waitFor("Low Tide");
        // A supplier that is always false just runs the app for the whole time, here 3 seconds, so
        // the screen settles before its text is printed.
        TvGuideRun.until(() -> false, 3000);
        System.out.println("Details: " + AppRun.visibleText(run.screen));
        run.tap("All airings");
        // A tap alone proves nothing; this polls the recorder for up to 30 seconds until its
        // stored rule for series 10 reads "all".
        assertTrue(TvGuideRun.until(() -> "all".equals(rule("/guide/series/10")), 30_000));
        TvGuideRun.until(() -> false, 2000);
        System.out.println("After: " + AppRun.visibleText(run.screen));
        run.waitFor("SCHEDULED");
        run.tap("Read More");
        assertTrue(TvGuideRun.until(() -> run.shown(ReadMoreFragment.class) != null, 30_000));
        TvGuideRun.until(() -> false, 1000);
        System.out.println("Read more: " + AppRun.visibleText(run.shown(ReadMoreFragment.class).requireView()));
        assertTrue(AppRun.findText(run.shown(ReadMoreFragment.class).requireView(), PLOT) != null);
    }

    private static String rule(String path) {
        // If the recorder returns null for the path, or the object has no schedule_rule, this call
        // throws instead of returning a value.
        return sHosts.recorder.get(path).getAsJsonObject().get("schedule_rule").getAsString();
    }
}
