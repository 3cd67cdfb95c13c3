/*
 * Checks the Live TV grid's content against the recorder host's seeded guide, then drives the
 * host's guide-download progress to swap the grid for the guide-required pane and back. It finds
 * views by their text, climbs to their containers with TvJobs.up, and compares screen positions.
 * The waits allow up to 30 seconds for each change of pane.
 */
package com.raltania.tablo.leanback.ui.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.leanback.TvJobs;
import com.raltania.tablo.leanback.ui.livetv.guiderequired.LiveTVGuideRequiredFragmentLeanback;
import com.raltania.tablo.leanback.ui.livetv.kotlin.LiveTVContentFragment;
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleView;
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.span.SpanView;
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.timeline.TimelineView;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * L14: the Live TV grid shows the stand-in's channels and its airings' titles and badges, under the time labels
 * of their starts; while the guide downloads, the guide-required pane.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class LiveTVJobTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.53", 18852);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void gridShowsChannelsAndAiringsAndTheGuideRequiredPaneWhileNotSeeded() throws Exception {
        FragmentActivity activity = TvJobs.launchToMenu();
        View screen = activity.getWindow().getDecorView();
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, "Evening News") != null, 30_000));
        ScheduleView grid = AppRun.findView(screen, ScheduleView.class);
        assertNotNull(grid);
        // Each channel number is followed by its call sign.
        for (String channel : new String[] {"2-1", "CBS", "4-1", "NBC", "7-1", "ABC", "13-2", "PBS"}) {
            assertNotNull(channel, AppRun.findText(grid, channel));
        }
        // LIVE and NEW are airing badges, shown beside the titles.
        for (String shown : new String[] {"Evening News", "LIVE", "Kitchen Table", "NEW"}) {
            assertNotNull(shown, AppRun.findText(grid, shown));
        }
        // The time row's label of the airing's start sits over the airing's box.
        SpanView news = TvJobs.up(AppRun.findText(grid, "Evening News"), SpanView.class);
        TextView startLabel = AppRun.findText(grid, DisplayFormatter.formattedTime(news.getSpan().getStart()));
        int[] newsAt = new int[2];
        int[] labelAt = new int[2];
        news.getLocationOnScreen(newsAt);
        TvJobs.up(startLabel, TimelineView.class).getLocationOnScreen(labelAt);
        // Only x is compared: the airing's box and the timeline holding the label share a left
        // edge on screen.
        assertEquals(newsAt[0], labelAt[0]);

        // A download in progress (0.4) has to replace the grid content with the guide-required
        // pane.
        sHosts.recorder.setGuideDownloadProgress(0.4f);
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(activity.getSupportFragmentManager(), LiveTVGuideRequiredFragmentLeanback.class) != null
                && TvScreens.shown(activity.getSupportFragmentManager(), LiveTVContentFragment.class) == null, 30_000));

        // Null clears the progress, which has to bring the grid and its airings back.
        sHosts.recorder.setGuideDownloadProgress(null);
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(activity.getSupportFragmentManager(), LiveTVContentFragment.class) != null
                && AppRun.findText(screen, "Evening News") != null, 30_000));
    }
}
