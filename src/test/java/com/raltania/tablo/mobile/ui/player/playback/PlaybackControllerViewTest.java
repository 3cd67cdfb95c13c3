/*
 * Drives the phone player's control overlay inside a Robolectric activity and checks when the
 * controls hide and show. The setup method attaches a new PlaybackControllerView and keeps its
 * controls view. Each test then lets time pass with AppRun.runUntil, feeds taps through the
 * window's root view with the touch helper, and reads the controls' visibility and alpha.
 */
package com.raltania.tablo.mobile.ui.player.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.raltania.stubs.hosts.AppRun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The phone player's controls: when they hide by themselves and when a tap hides or shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaybackControllerViewTest {

    private PlaybackControllerView view;
    private View controls;

    @Before
    public void showPlayer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PlaybackControllerView(activity);
        activity.setContentView(view);
        // Runs the main looper's pending tasks so the view is attached and laid out before its
        // controls are read and before any touch coordinates are taken.
        shadowOf(Looper.getMainLooper()).idle();
        controls = view.getControls();
    }

    @Test
    public void whilePlayingTheControlsHideThreeSecondsAfterTheLastTouch() throws Exception {
        view.setPlaying(true);
        AppRun.runUntil(() -> false, 2_000);
        touch(view.getControls().getSeekControl(), MotionEvent.ACTION_DOWN);
        touch(view.getControls().getSeekControl(), MotionEvent.ACTION_UP);
        // By now 4 s have passed since playback began but only 2 s since the touch, so controls
        // that are still visible show that the three-second timer restarts on a touch.
        AppRun.runUntil(() -> false, 2_000);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(true, AppRun.runUntil(() -> controls.getVisibility() == View.INVISIBLE, 3_000));
    }

    @Test
    public void pausedOrCastingTheControlsStayUp() throws Exception {
        // setPlaying is not called yet, so while paused the controls must outlast the three-second
        // delay.
        AppRun.runUntil(() -> false, 3_500);
        assertEquals(View.VISIBLE, controls.getVisibility());

        view.setPlaying(true);
        view.setCasting$tablo_android(true);
        AppRun.runUntil(() -> false, 3_500);
        touch(view, MotionEvent.ACTION_DOWN);
        AppRun.runUntil(() -> false, 500);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void aTapOnAnEmptySpotHidesTheControlsAndTheNextShowsThem() throws Exception {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        assertEquals(true, AppRun.runUntil(() -> controls.getVisibility() == View.INVISIBLE, 2_000));
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        // Alpha 1 together with VISIBLE means the controls are fully shown, not part way through
        // appearing.
        assertEquals(true, AppRun.runUntil(() -> controls.getVisibility() == View.VISIBLE && controls.getAlpha() == 1f, 2_000));
    }

    /** A touch at the view's left edge, half way down (on the seek bar, its middle). */
    private void touch(View target, int action) {
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // x is 2 px from the left when the target is the player view itself, otherwise the
        // target's horizontal middle; y is always the target's vertical middle in window
        // coordinates.
        float x = target == view ? 2 : at[0] + target.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, at[1] + target.getHeight() / 2f, 0));
    }
}
