package com.raltania.tablo.leanback.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.R;
import com.raltania.tablo.leanback.ui.guide.conflicts.ConflictResolverFragment;
import com.raltania.tablo.leanback.ui.guide.showdetails.GuideShowDetailsFragment;
import com.raltania.tablo.leanback.ui.livetv.airingdetails.LiveTVAiringDetailsFragmentLeanback;
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.span.SpanView;
import com.raltania.tablo.leanback.ui.menu.MenuOptionsView;
import com.raltania.tablo.leanback.TvJobs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * L22, reached from L16 and L19, on a one-tuner recorder (the recorder marks the later of two overlapping
 * recordings in conflict). Kitchen Table, padded to start 35 minutes early, overlaps the scheduled news:
 * Resolve Conflict in the live TV airing details lists the news, whose Unschedule Airing frees the tuner.
 * Record on the football game, which starts as The Long Road (padded to end 10 minutes late) ends, puts
 * the game in conflict: Resolve Conflict in the guide's airing details lists the movie, and the game's own
 * trim (start 10 minutes late) resolves it. The resolver closes each time; the airing shows as scheduled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class ConflictResolverTest {

    private static final String GAME = "/guide/sports/events/3001";
    private static final String MOVIE = "/guide/movies/airings/2001";
    private static final String KITCHEN = "/guide/series/episodes/1101";
    private static final String NEWS = "/guide/series/episodes/1201";

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.65", 18900);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void conflictsResolvedFromLiveTVAndGuideAiringDetails() throws Exception {
        // With one tuner, any two overlapping scheduled airings conflict.
        sHosts.recorder.setTuners(1);
        sHosts.recorder.setScheduleRule("/guide/movies/20", "all");
        // Offsets are in seconds. 600 pads the movie's end by 10 minutes, so it runs into the
        // game's start.
        sHosts.recorder.setAiringOffsets(MOVIE, 0, 600);
        sHosts.recorder.setScheduleRule("/guide/series/12", "all");
        sHosts.recorder.setScheduleRule("/guide/series/11", "all");
        // -2100 s starts Kitchen Table 35 minutes early, so it overlaps the news scheduled just
        // before it.
        sHosts.recorder.setAiringOffsets(KITCHEN, -2100, 0);
        assertEquals("conflict", state(KITCHEN));
        TvGuideRun run = TvGuideRun.toMenu(sHosts);

        // L16: Kitchen Table in the live TV grid, padded to start 35 minutes early, overlaps the news.
        assertTrue(TvGuideRun.until(() -> run.shows("Kitchen Table"), 30_000));
        // OK again while the grid, still settling, lets the first press go.
        assertTrue(AppRun.retryUntil(() -> {
            // Presses only while the details are not shown, so a retry never presses OK inside the
            // details.
            if (run.shown(LiveTVAiringDetailsFragmentLeanback.class) == null) TvJobs.pressOk(TvJobs.up(AppRun.findText(run.screen, "Kitchen Table"), SpanView.class));
        }, () -> run.shown(LiveTVAiringDetailsFragmentLeanback.class) != null && run.shows("Resolve Conflict"), 3000, 30_000));
        run.tap("Resolve Conflict");
        run.waitFor("Kitchen Table conflicts with:");
        View resolver = run.shown(ConflictResolverFragment.class).requireView();
        assertTrue(TvGuideRun.until(() -> AppRun.findText(resolver, "Evening News") != null, 30_000));
        System.out.println("Live resolver: " + AppRun.visibleText(resolver));
        // Keeps the current latest dialog, so the wait below can tell the options dialog apart
        // from an older one.
        Dialog first = ShadowDialog.getLatestDialog();
        AppRun.click(AppRun.findText(resolver, "Evening News"));
        assertTrue(TvGuideRun.until(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing()
                && AppRun.findText(dialog(), "Unschedule Airing") != null, 30_000));
        System.out.println("Live options: " + AppRun.visibleText(dialog()));
        AppRun.click(AppRun.findText(dialog(), "Unschedule Airing"));
        // Unscheduling the news frees the only tuner, so Kitchen Table becomes scheduled.
        assertTrue(TvGuideRun.until(() -> "scheduled".equals(state(KITCHEN)), 30_000));
        assertEquals("unscheduled", state(NEWS));
        assertTrue(TvGuideRun.until(() -> run.shown(ConflictResolverFragment.class) == null && run.shows("Kitchen Table") && !run.shows("Resolve Conflict"), 30_000));
        System.out.println("Live after: " + AppRun.visibleText(run.screen));
        // BACK, down and up, leaves the airing details.
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Left on the remote: focus moves into the menu, which slides back in.
        AppRun.findView(run.screen, MenuOptionsView.class).requestFocus(View.FOCUS_LEFT);

        // L19: Record on the football game in the guide puts it in conflict with the movie.
        TvGuideRun.until(() -> false, 1000);
        // Reached after the pause above gives the menu time to slide back in.
        run.tap("Sports");
        run.tap("College Football");
        assertTrue(TvGuideRun.until(() -> run.shown(GuideShowDetailsFragment.class) != null, 30_000));
        run.waitFor("Rivers at Hills");
        run.openFocusedAiring();
        AppRun.click(run.screen.findViewById(R.id.scheduleAction));
        // The movie was scheduled first and still holds the tuner, so the game is the one in
        // conflict.
        assertTrue(TvGuideRun.until(() -> "conflict".equals(state(GAME)) && run.shows("CONFLICT"), 30_000));
        assertEquals("scheduled", state(MOVIE));
        // The list reloads with the new state and closes the airing; OK opens it again.
        TvGuideRun.until(() -> false, 1000);
        // The second OK is needed because the list reloaded and closed the airing.
        run.openFocusedAiring();
        assertTrue("screen: " + AppRun.visibleText(run.screen), TvGuideRun.until(() -> resolveShown(run), 30_000));

        run.tap("Resolve Conflict");
        run.waitFor("College Football conflicts with:");
        run.waitFor("The Long Road");
        System.out.println("Resolver: " + AppRun.visibleText(run.screen));
        // Keeps the current latest dialog for the same reason as the first resolver pass.
        Dialog before = ShadowDialog.getLatestDialog();
        AppRun.click(run.screen.findViewById(R.id.conflictedAiring));
        assertTrue(TvGuideRun.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && startsWith(dialog(), "Start ") != null, 30_000));
        System.out.println("Options: " + AppRun.visibleText(dialog()));
        assertTrue(AppRun.findText(dialog(), "Unschedule Airing") != null);
        // The option's label goes on past "Start ", so it is found by its prefix.
        AppRun.click(startsWith(dialog(), "Start "));

        assertTrue(TvGuideRun.until(() -> "scheduled".equals(state(GAME)), 30_000));
        JsonObject offsets = schedule(GAME).getAsJsonObject("offsets");
        // A 600 s (10 minute) late start meets the movie's 600 s padded end, so the two no longer
        // overlap.
        assertEquals(600, offsets.get("start").getAsInt());
        assertEquals(0, offsets.get("end").getAsInt());
        assertEquals("scheduled", state(MOVIE));
        // Two PATCHes of the game: one for Record and one for the trim.
        assertEquals(2, sHosts.recorder.getRequests().stream().filter(r -> r.equals("PATCH " + GAME)).count());
        boolean closed = TvGuideRun.until(() -> run.shown(ConflictResolverFragment.class) == null, 30_000);
        System.out.println("After: " + closed + " " + AppRun.visibleText(run.screen));
        assertTrue(closed);
        boolean shown = TvGuideRun.until(() -> run.shows("SCHEDULED") && !run.shows("CONFLICT"), 30_000);
        System.out.println("Back: " + AppRun.visibleText(run.screen));
        assertTrue(shown);
    }

    private static boolean resolveShown(TvGuideRun run) {
        View resolve = run.screen.findViewById(R.id.resolveConflictAction);
        return resolve != null && resolve.isShown();
    }

    private static View dialog() {
        // Precondition: a dialog has been shown. This is the latest one, even if it was dismissed.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Returns the first visible text starting with the prefix, or null.
     */
    private static TextView startsWith(View root, String prefix) {
        for (String text : AppRun.visibleText(root)) if (text.startsWith(prefix)) return AppRun.findText(root, text);
        return null;
    }

    private static JsonObject schedule(String path) {
        return sHosts.recorder.get(path).getAsJsonObject().getAsJsonObject("schedule");
    }

    private static String state(String path) {
        return schedule(path).get("state").getAsString();
    }
}
