/*
 * Records one airing of Harbor Lights, pads it, then changes the show's keep rule and end padding,
 * checking each change both on the recorder host and in the options screen. After the show details
 * load, the first airing is opened and Record is clicked. The test checks that only episode 1001
 * became scheduled, then reopens the airing for its Start options. Back closes those options, and
 * the show options bar opens Keep and Stop. Each recorder check polls the stored JSON as a string
 * through json().
 */
package com.raltania.tablo.leanback.guide;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsFragment;
import com.raltania.tablo.leanback.ui.common.options.airing.AiringOptionsContentFragmentLeanback;
import com.raltania.tablo.leanback.ui.common.options.show.ShowOptionsFragmentLeanback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * L21: OK on the show's first airing opens it; its Record schedules just that airing on the recorder.
 * L21: its Options ▸ Start ▸ "2 mins early" pads that airing on the recorder and the options show it.
 * L20: the show's recording options: Keep set to a count changes the show's keep rule on the recorder;
 * Stop ▸ "15 mins late" pads the show's recordings on the recorder and the options show it.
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
    public void recordAndPadOneAiringThenChangeTheKeepRuleAndPadding() throws Exception {
        TvGuideRun run = TvGuideRun.toMenu(sHosts);
        run.tap("TV Shows");
        run.tap("Harbor Lights");
        assertTrue(TvGuideRun.until(() -> run.shown(GuideShowDetailsFragment.class) != null, 30_000));
        // Waiting for the plot ensures the details have loaded before the focus is moved to the
        // airing list.
        run.waitFor("A coast guard crew on a small island. When the last ferry of the year leaves, the four of them keep the harbor open through the winter storms, answer every call from the fishing boats and the old lighthouse, and find that the quiet island hides feuds, lost cargo and secrets of its own.");
        run.openFocusedAiring();
        run.waitFor("A ferry goes missing.");
        AppRun.click(run.screen.findViewById(R.id.scheduleAction));
        // Episode 1001 must reach the scheduled state, while episode 1002 stays at none. This
        // shows that Record scheduled the single airing and not the series.
        assertTrue(TvGuideRun.until(() -> json("/guide/series/episodes/1001").contains("\"state\":\"scheduled\""), 30_000));
        assertTrue(json("/guide/series/episodes/1002").contains("\"state\":\"none\""));
        run.waitFor("SCHEDULED");
        System.out.println("Airing: " + AppRun.visibleText(run.screen));

        // Recording the airing closed it; open it again for its options.
        run.openFocusedAiring();
        AppRun.click(AppRun.findText(run.screen, "Options"));
        // The start button is looked up by id, so the wait covers both the fragment and that view
        // being present.
        assertTrue(TvGuideRun.until(() -> run.shown(AiringOptionsContentFragmentLeanback.class) != null
                && run.screen.findViewById(R.id.start_button) != null, 30_000));
        AppRun.click(run.screen.findViewById(R.id.start_button));
        run.tap("2 mins early");
        // "2 mins early" is stored in seconds and as a negative offset: -2 × 60 = -120. The JSON
        // is the failure message, so a timeout prints what the recorder holds.
        assertTrue(json("/guide/series/episodes/1001"), TvGuideRun.until(() -> json("/guide/series/episodes/1001").contains("\"start\":-120"), 30_000));
        assertTrue(TvGuideRun.until(() -> run.shown(AiringOptionsContentFragmentLeanback.class) != null
                && AppRun.findText(run.shown(AiringOptionsContentFragmentLeanback.class).getView(), "2 mins early") != null, 30_000));
        // Back is sent as a down and up pair, and the following wait confirms that the airing
        // options fragment has gone before the show options are opened.
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(TvGuideRun.until(() -> run.shown(AiringOptionsContentFragmentLeanback.class) == null, 30_000));

        AppRun.click(run.screen.findViewById(R.id.show_options_bar));
        assertTrue(TvGuideRun.until(() -> run.shown(ShowOptionsFragmentLeanback.class) != null, 30_000));
        TvGuideRun.until(() -> false, 1000);
        System.out.println("Options: " + AppRun.visibleText(run.screen));
        run.waitFor("Use Defaults");
        run.tap("Keep");
        run.tap("Keep 5 Episodes");
        // "Keep 5 Episodes" must store a count of 5 in the series' keep rule.
        assertTrue(json("/guide/series/10"), TvGuideRun.until(() -> json("/guide/series/10").contains("\"count\":5"), 30_000));
        assertTrue(TvGuideRun.until(() -> run.shown(ShowOptionsFragmentLeanback.class) != null
                && AppRun.findText(run.shown(ShowOptionsFragmentLeanback.class).getView(), "Keep 5 Episodes") != null, 30_000));
        TvGuideRun.until(() -> false, 1000);
        System.out.println("Keep: " + AppRun.visibleText(run.screen) + " " + json("/guide/series/10"));

        AppRun.click(AppRun.findText(run.shown(ShowOptionsFragmentLeanback.class).getView(), "Stop"));
        run.tap("15 mins late");
        // "15 mins late" pads the end by 15 × 60 = 900 seconds.
        assertTrue(json("/guide/series/10"), TvGuideRun.until(() -> json("/guide/series/10").contains("\"end\":900"), 30_000));
        assertTrue(TvGuideRun.until(() -> run.shown(ShowOptionsFragmentLeanback.class) != null
                && AppRun.findText(run.shown(ShowOptionsFragmentLeanback.class).getView(), "15 mins late") != null, 30_000));
    }

    /**
     * Gson's toString gives compact JSON without spaces, which is why checks such as "\"count\":5"
     * can match as plain substrings.
     */
    private static String json(String path) {
        return sHosts.recorder.get(path).toString();
    }
}
