/*
 * Opens an airing's details from the Live TV grid and checks what they show against the recorder
 * host's JSON, which the test reads back after each click. Record Episode and Don't Record toggle
 * the airing's schedule state, and a series choice changes the series' schedule rule. The last
 * part checks the two-line description and its More page. The steps run in order on one screen,
 * and each one waits up to 20 or 30 seconds.
 */
package com.raltania.tablo.leanback.ui.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.leanback.R;
import com.raltania.tablo.leanback.TvJobs;
import com.raltania.tablo.leanback.ui.common.SummaryView;
import com.raltania.tablo.leanback.ui.common.readmore.ReadMoreFragment;
import com.raltania.tablo.leanback.ui.livetv.airingdetails.LiveTVAiringDetailsFragmentLeanback;
import com.raltania.tablo.leanback.ui.livetv.airingdetails.LiveTVAiringDetailsView;
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.span.SpanView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * L16: OK on an airing in the grid opens its details: its title, channel, Watch and the series' record choices show;
 * Record Episode, then Don't Record, and a series option change the stand-in's schedule;
 * the airing's long description shows two lines and More, which opens the whole text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTVAiringDetailsJobTest {

    /**
     * Host path of the airing: its schedule state and its full episode description are both read
     * from here.
     */
    private static final String AIRING = "/guide/series/episodes/1201";
    /**
     * Host path of the series: its schedule rule changes when a series option is clicked.
     */
    private static final String SERIES = "/guide/series/12";
    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.55", 18856);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void airingDetailsRecordTheEpisodeAndTheSeries() throws Exception {
        FragmentActivity activity = TvJobs.launchToMenu();
        View screen = activity.getWindow().getDecorView();
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, "Evening News") != null, 30_000));

        // up climbs from the title text to its SpanView, so OK is pressed on the airing's box
        // rather than on the text.
        TvJobs.pressOk(TvJobs.up(AppRun.findText(screen, "Evening News"), SpanView.class));
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(activity.getSupportFragmentManager(), LiveTVAiringDetailsFragmentLeanback.class) != null
                && AppRun.findText(screen, "Record Episode") != null, 30_000));
        // The channel number and call sign have to appear together in a single visible text.
        assertTrue(AppRun.runUntil(() -> AppRun.visibleText(screen).stream().anyMatch(text -> text.contains("7-1") && text.contains("ABC")), 30_000));
        // The labels are searched only inside the details view, so the same titles in the grid
        // cannot satisfy the checks.
        View details = AppRun.findView(screen, LiveTVAiringDetailsView.class);
        for (String shown : new String[] {"Evening News", "Watch", "More", "All Episodes", "New Episodes", "None"}) {
            assertNotNull(shown, AppRun.findText(details, shown));
        }
        // The airing starts out unscheduled, so both toggles below start from a known state.
        assertEquals("none", scheduleState());

        AppRun.click(AppRun.findText(screen, "Record Episode"));
        // The wait needs both the host's state and the swapped button; either one alone could come
        // before the other.
        assertTrue(AppRun.runUntil(() -> scheduleState().equals("scheduled") && AppRun.findText(screen, "Don't Record") != null, 20_000));
        AppRun.click(AppRun.findText(screen, "Don't Record"));
        assertTrue(AppRun.runUntil(() -> scheduleState().equals("none") && AppRun.findText(screen, "Record Episode") != null, 20_000));

        AppRun.click(AppRun.findText(screen, "All Episodes"));
        // Clicking All Episodes must set the series' schedule rule to "all" on the host.
        assertTrue(AppRun.runUntil(() -> "all".equals(sHosts.recorder.get(SERIES).getAsJsonObject().getAsJsonObject("schedule").get("rule").getAsString()), 20_000));

        SummaryView description = screen.findViewById(R.id.description);
        // The description is cut to two lines, which is what makes the More button appear.
        assertEquals(2, description.getTextView().getLineCount());
        AppRun.click(AppRun.findText(screen, "More"));
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(activity.getSupportFragmentManager(), ReadMoreFragment.class) != null, 30_000));
        View readMore = TvScreens.shown(activity.getSupportFragmentManager(), ReadMoreFragment.class).requireView();
        // The full text is read from the host, so the check does not depend on the seed's wording.
        String fullText = sHosts.recorder.get(AIRING).getAsJsonObject().getAsJsonObject("episode").get("description").getAsString();
        assertTrue(AppRun.runUntil(() -> AppRun.findText(readMore, fullText) != null, 30_000));
    }

    /**
     * Reads the airing's schedule state again on every call, so the waits above see each change
     * the app makes.
     */
    private static String scheduleState() {
        return sHosts.recorder.get(AIRING).getAsJsonObject().getAsJsonObject("schedule").get("state").getAsString();
    }
}
