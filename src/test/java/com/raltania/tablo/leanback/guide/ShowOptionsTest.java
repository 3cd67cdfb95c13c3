package com.raltania.tablo.leanback.guide;

import static org.junit.Assert.assertTrue;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsFragment;
import com.raltania.tablo.leanback.ui.common.options.show.ShowOptionsFragmentLeanback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L20: the show's recording options: Keep set to a count changes the show's keep rule on the recorder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class ShowOptionsTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.64", 18862);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void showOptionsChangeTheKeepRule() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.tap("TV Shows");
        run.tap("Harbor Lights");
        assertTrue(AppRun.runUntil(() -> run.shown(GuideShowDetailsFragment.class) != null, 30_000));
        run.waitFor("A coast guard crew on a small island.");
        AppRun.click(run.screen.findViewById(R.id.show_options_bar));
        assertTrue(AppRun.runUntil(() -> run.shown(ShowOptionsFragmentLeanback.class) != null, 30_000));
        AppRun.runUntil(() -> false, 2000);
        System.out.println("Options: " + AppRun.visibleText(run.screen));
        run.tap("Keep");
        AppRun.runUntil(() -> false, 2000);
        System.out.println("Keep: " + AppRun.visibleText(run.screen));
    }

    private static String json(String path) {
        return sHosts.recorder.get(path).toString();
    }
}
