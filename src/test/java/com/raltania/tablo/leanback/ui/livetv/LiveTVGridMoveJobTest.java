/*
 * Drives the Live TV grid with D-pad key events and checks where focus lands and what the grid
 * shows. The visible region of ScheduleView is the time reference: its start is taken first and
 * compared after day and time moves. Each press goes through press, which sends the key to the
 * activity and, when no view consumes it, moves focus the way the view root would, then lets the
 * main looper run. The steps build on each other, so changing one press count shifts every later
 * check.
 */
package com.raltania.tablo.leanback.ui.livetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.TvJobs;
import com.raltania.tablo.leanback.ui.common.BackgroundImageView;
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.ScheduleView;
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.ChannelLineupView;
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.ChannelView;
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.channellineup.span.SpanView;
import com.raltania.tablo.leanback.ui.livetv.kotlin.schedule.timeline.TimelineView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * L14: the remote's D-pad in the Live TV grid: from the menu into the date row, a day on and back,
 * down the channels to the airing on now (its details show above the grid), up past the first
 * channel to the time row and back, then on in time; the
 * channel the stand-in is recording on is marked tuned.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class LiveTVGridMoveJobTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.59", 18804);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void dpadMovesThroughDaysChannelsAndTime() throws Exception {
        FragmentActivity activity = TvJobs.launchToMenu();
        View screen = activity.getWindow().getDecorView();
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, "Evening News") != null, 30_000));
        ScheduleView grid = AppRun.findView(screen, ScheduleView.class);
        // Start of the visible time window before any move; both the day step and the time step
        // are measured against it.
        long start = grid.getVisibleRegion().getStartDate().getTime();

        // The first Right leaves the menu and lands on the grid's date row.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(grid.hasFocus());
        // Text of the focused date cell, compared again after going right and back left.
        String today = focusedText(screen);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNotEquals(today, focusedText(screen));
        // The grid moves on a day, unless the next day already shows (late in the evening).
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(start);
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        nextDay.set(Calendar.HOUR_OF_DAY, 0);
        nextDay.set(Calendar.MINUTE, 0);
        long moved = grid.getVisibleRegion().getStartDate().getTime();
        assertTrue(moved == start + TimeUnit.DAYS.toMillis(1)
                || moved == start && grid.getVisibleRegion().getEndDate().getTime() > nextDay.getTimeInMillis());
        // Left has to bring back both the first date cell and the exact original start.
        press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(today, focusedText(screen));
        assertEquals(start, grid.getVisibleRegion().getStartDate().getTime());

        ImageView background = AppRun.findView(screen, BackgroundImageView.class);
        // The drawable is kept so the wait below can tell by identity that a new airing image was
        // loaded.
        Drawable noAiring = background.getDrawable();
        // Four Downs from the date row reach the row of the airing on now.
        for (int i = 0; i < 4; i++) press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertNotNull(AppRun.findText(TvJobs.up(screen.findFocus(), SpanView.class), "Evening News"));
        // The title counted twice means it shows both in its grid box and in the details above the
        // grid.
        AppRun.await(screen, () -> AppRun.visibleText(screen).stream().filter("Evening News"::equals).count() == 2
                && background.getDrawable() != noAiring, 10_000);
        // Quickly on to the next airing: its image replaces the shown one while the screen draws.
        Drawable eveningNews = background.getDrawable();
        // No wait after Down, so Right comes before the screen settles and the image is replaced
        // while it draws.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN, 0);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, 500);
        assertNotNull(AppRun.findText(TvJobs.up(screen.findFocus(), SpanView.class), "Kitchen Table"));
        AppRun.await(screen, () -> AppRun.visibleText(screen).stream().filter("Kitchen Table"::equals).count() == 2
                && background.getDrawable() != eveningNews, 10_000);

        // Three Ups climb back to the first channel, 2-1; one more Up leaves the channels for the
        // time row.
        for (int i = 0; i < 3; i++) press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertNotNull(AppRun.findText(TvJobs.up(screen.findFocus(), ChannelLineupView.class), "2-1"));
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertNotNull(TvJobs.up(screen.findFocus(), TimelineView.class));
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertNotNull(AppRun.findText(TvJobs.up(screen.findFocus(), ChannelLineupView.class), "2-1"));
        // Right on the channel column moves the grid on in time, which brings Harbor Lights into
        // view.
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(grid.getVisibleRegion().getStartDate().getTime() > start);
        assertNotNull(AppRun.findText(grid, "Harbor Lights"));

        // The tuned mark follows the channel the recorder is recording on: 7-1 is marked and 2-1
        // is not.
        assertTrue(TvJobs.up(AppRun.findText(grid, "7-1"), ChannelView.class).isTuned());
        assertFalse(TvJobs.up(AppRun.findText(grid, "2-1"), ChannelView.class).isTuned());
    }

    private static String focusedText(View screen) {
        // Visible text of the focused view's subtree, as the list's string form.
        return AppRun.visibleText(screen.findFocus()).toString();
    }

    private static void press(FragmentActivity activity, int key) throws InterruptedException {
        // Plain presses let the looper run for 500 ms afterwards.
        press(activity, key, 500);
    }

    /** A key from the remote as the view root delivers it: to the focused view, else focus moves the key's way. */
    private static void press(FragmentActivity activity, int key, long waitMs) throws InterruptedException {
        // Only the down event's result decides whether focus is moved by hand; the up event is
        // always sent.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        if (!handled) {
            // Any key other than Up, Down or Left maps to FOCUS_RIGHT.
            int direction = key == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : key == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : key == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            View focused = activity.getWindow().getDecorView().findFocus();
            focused.requestFocusFromTouch();
            // focusSearch returns null at an edge; focus then stays where it is.
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        // The condition is never true, so this just runs the looper for waitMs.
        AppRun.runUntil(() -> false, waitMs);
    }
}
