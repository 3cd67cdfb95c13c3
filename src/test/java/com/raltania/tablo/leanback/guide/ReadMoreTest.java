package com.raltania.tablo.leanback.guide;

import static org.junit.Assert.assertTrue;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsFragment;
import com.raltania.tablo.leanback.ui.common.readmore.ReadMoreFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L28: the details' read more opens the show's full description. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class ReadMoreTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.66", 18866);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void readMoreShowsTheDescription() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.tap("TV Shows");
        run.tap("Harbor Lights");
        assertTrue(AppRun.runUntil(() -> run.shown(GuideShowDetailsFragment.class) != null, 30_000));
        run.waitFor("A coast guard crew on a small island.");
        AppRun.click(run.screen.findViewById(R.id.showPlot).findViewById(R.id.button));
        assertTrue(AppRun.runUntil(() -> run.shown(ReadMoreFragment.class) != null, 30_000));
        AppRun.runUntil(() -> false, 2000);
        System.out.println("Read more: " + AppRun.visibleText(run.screen));
        run.waitFor("A coast guard crew on a small island.");
    }

    private static String json(String path) {
        return sHosts.recorder.get(path).toString();
    }
}
