package com.raltania.tablo.leanback.guide;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsFragment;
import com.raltania.tablo.leanback.ui.guide.showdetails.airinglist.GuideAiringListView;
import com.raltania.tablo.leanback.ui.common.options.show.ShowOptionsFragmentLeanback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * L21: OK on the show's first airing opens it; its Record schedules just that airing on the recorder.
 * L20: the show's recording options: Keep set to a count changes the show's keep rule on the recorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class ShowOptionsTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.64", 18868);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void recordOneAiringThenChangeTheKeepRule() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.tap("TV Shows");
        run.tap("Harbor Lights");
        assertTrue(TvGuideRun.until(() -> run.shown(GuideShowDetailsFragment.class) != null, 30_000));
        run.waitFor("A coast guard crew on a small island.");
        // Focus moves down to the airing list; OK there opens its focused airing once the list has
        // settled its focus (it does so a second after a change).
        for (int i = 0; i < 10 && !opened(run); i++) {
            AppRun.findView(run.screen, GuideAiringListView.class).requestFocus();
            TvGuideRun.until(() -> false, 1000);
            run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            TvGuideRun.until(() -> opened(run), 2000);
        }
        assertTrue(opened(run));
        run.waitFor("A ferry goes missing.");
        AppRun.click(run.screen.findViewById(R.id.scheduleAction));
        assertTrue(TvGuideRun.until(() -> json("/guide/series/episodes/1001").contains("\"state\":\"scheduled\""), 30_000));
        assertTrue(json("/guide/series/episodes/1002").contains("\"state\":\"none\""));
        run.waitFor("SCHEDULED");
        System.out.println("Airing: " + AppRun.visibleText(run.screen));

        AppRun.click(run.screen.findViewById(R.id.show_options_bar));
        assertTrue(TvGuideRun.until(() -> run.shown(ShowOptionsFragmentLeanback.class) != null, 30_000));
        TvGuideRun.until(() -> false, 1000);
        System.out.println("Options: " + AppRun.visibleText(run.screen));
        run.tap("Keep");
        run.tap("Keep 5 Episodes");
        assertTrue(json("/guide/series/10"), TvGuideRun.until(() -> json("/guide/series/10").contains("\"count\":5"), 30_000));
        TvGuideRun.until(() -> false, 1000);
        System.out.println("Keep: " + AppRun.visibleText(run.screen) + " " + json("/guide/series/10"));
    }

    private static boolean opened(TvGuideRun run) {
        return run.screen.findViewById(R.id.scheduleAction) != null && run.screen.findViewById(R.id.scheduleAction).isShown();
    }

    private static String json(String path) {
        return sHosts.recorder.get(path).toString();
    }
}
