package com.raltania.tablo.mobile.ui.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.Router;
import com.google.android.exoplayer2.ExoPlayer;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.stubs.hosts.CastStandIn;
import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.BaseMobileActivity;
import com.raltania.tablo.mobile.ui.PhoneScreen;
import com.raltania.tablo.mobile.ui.player.playback.PlaybackController;
import com.raltania.tablo.mobile.ui.player.playback.PlaybackControllerView;
import com.raltania.tablo.mobile.ui.player.playback.PlaybackControls;
import com.raltania.tablo.mobile.ui.showgrid.ShowGridItemView;
import com.raltania.tablo.ui.player.PlaybackCoordinator;
import com.raltania.tablo.ui.player.SeekControl;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;

/**
 * M11: the phone player hides the system bars (and hides them again a second after something shows
 * them), its controls hide and show on a tap, the skip buttons and play/pause act on the player, and
 * dragging the seek bar shows the recording's BIF thumbnail for the dragged-to time, then seeks there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastStandIn.Context.class, CastStandIn.Sessions.class})
public class PhonePlayerControlsTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        // Each test class here uses its own loopback address and port.
        sHosts = AppRun.startHosts("127.0.0.96", 18908);
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void playerControlsTrickPlayAndSystemBars() throws Exception {
        // The BIF cache needs free space, which Robolectric reports as none unless told.
        ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        Activity activity = PhoneScreen.openRecorder(sHosts);
        View screen = activity.getWindow().getDecorView();
        int systemBars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // Before the player opens, the main activity shows both bars.
        assertEquals(systemBars, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & systemBars);
        PhoneScreen.chooseInDrawer(screen, "Recordings");
        PhoneScreen.await(screen, "step 1", () -> AppRun.findView(screen, ShowGridItemView.class) != null, 60_000);
        // Cleared so that the next started activity can only come from the tile click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent[] play = new Intent[1];
        // Clicks again on each poll until an activity start is recorded, since the grid may not
        // act on the first click.
        PhoneScreen.await(screen, "step 2", () -> {
            AppRun.click(AppRun.findView(screen, ShowGridItemView.class));
            play[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return play[0] != null;
        }, 30_000);
        // Robolectric only records the start, so the player is built from the captured intent.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play[0]).setup();
        View decor = player.get().getWindow().getDecorView();
        // The thumbnails are read further down, so this waits for a valid BIF first.
        PhoneScreen.await(decor, "step 3", () -> AppRun.findView(decor, PlaybackControllerView.class).getControls().getHasValidBif(), 60_000);
        PlaybackControls controls = AppRun.findView(decor, PlaybackControllerView.class).getControls();
        assertTrue(sHosts.recorder.getRequests().toString(), sHosts.recorder.getRequests().stream().anyMatch(r -> r.matches("GET /stream/[^/]+/hd.bif")));
        ExoPlayer exo = exoPlayer(player.get());

        // The system bars are hidden (as the window's insets controller was asked), the content lays out
        // under them, they come back on a swipe from the edge, and hide again within the activity's second.
        WindowInsetsController bars = player.get().getWindow().getInsetsController();
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertEquals(0, player.get().getWindow().getAttributes().getFitInsetsTypes() & systemBars);
        bars.show(systemBars);
        assertEquals(systemBars, bars.getRequestedVisibleTypes() & systemBars);
        // Bars shown on purpose must be hidden again within 3 s.
        PhoneScreen.await(decor, "bars hidden again", () -> (bars.getRequestedVisibleTypes() & systemBars) == 0, 3_000);

        // Nothing decodes under Robolectric, so the player never plays and the controls stay up past
        // their 3 s timeout; a tap on an empty spot hides them, another shows them.
        AppRun.runUntil(() -> false, 3_500);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // x = 2 is at the left edge, half way down, which is a spot with no control.
        tap(decor, 2, decor.getHeight() / 2);
        PhoneScreen.await(decor, "controls hidden", () -> controls.getVisibility() == View.INVISIBLE, 3_000);
        tap(decor, 2, decor.getHeight() / 2);
        PhoneScreen.await(decor, "controls shown", () -> controls.getVisibility() == View.VISIBLE && controls.getAlpha() == 1f, 3_000);

        // Back, skip back, play, pause and skip forward each show their own icon.
        controls.setPlaying(true);
        Bitmap pause = icon(decor, R.id.play_pause);
        controls.setPlaying(false);
        Bitmap[] icons = {icon(decor, R.id.back_button), icon(decor, R.id.skip_back), icon(decor, R.id.play_pause), pause, icon(decor, R.id.skip_forward)};
        // Every pair is compared, so all five icons must differ.
        for (int i = 0; i < icons.length; i++) for (int j = 0; j < i; j++) assertFalse(i + " looks like " + j, icons[i].sameAs(icons[j]));

        // Skip forward twice and back once: the player stands at 0:10, the recorder keeps that as the
        // recording's position and announces it, and the player goes on (not rebuilt at 0:00).
        Object shownAiring = controls.getViewData();
        View forward = decor.findViewById(R.id.skip_forward);
        AppRun.click(forward);
        AppRun.click(forward);
        AppRun.click(decor.findViewById(R.id.skip_back));
        // 10 000 ms is the 0:10 the recorder is expected to keep.
        assertEquals(10_000, exo.getCurrentPosition());
        // The airing path is taken from the watch request, e.g. "POST /recordings/a/watch" gives
        // "/recordings/a".
        String airing = sHosts.recorder.getRequests().stream().filter(r -> r.matches("POST /recordings/.*/watch")).findFirst().get().replaceAll("POST (.*)/watch", "$1");
        // The recorder keeps the position in seconds (10), while the player counts milliseconds
        // (10 000).
        PhoneScreen.await(decor, "position saved", () -> sHosts.recorder.get(airing).getAsJsonObject().getAsJsonObject("user_info").get("position").getAsInt() == 10, 10_000);
        // The view data is replaced once the recorder announces the saved position.
        PhoneScreen.await(decor, "saved position announced", () -> !shownAiring.equals(controls.getViewData()), 10_000);
        // The same instance proves the player went on rather than being rebuilt at 0:00.
        assertSame(exo, exoPlayer(player.get()));
        assertEquals(10_000, exo.getCurrentPosition());
        TextView timestamp = decor.findViewById(R.id.timestamp);
        PhoneScreen.await(decor, "position shown", () -> "00:10".contentEquals(timestamp.getText()), 3_000);

        // Play/pause: the player opened playing; the button pauses it and plays it again. While the
        // player buffers (here: always) the button gives way to the spinner, so it is clicked directly.
        View playPause = decor.findViewById(R.id.play_pause);
        // Invisible because the buffering spinner takes its place. performClick still reaches it.
        assertEquals(View.INVISIBLE, playPause.getVisibility());
        assertTrue(exo.getPlayWhenReady());
        playPause.performClick();
        assertFalse(exo.getPlayWhenReady());
        playPause.performClick();
        assertTrue(exo.getPlayWhenReady());

        // Trick play: no thumbnail until the seek bar is dragged; while dragging, the BIF frame of the
        // dragged-to time shows with that time; letting go seeks there and hides the thumbnail.
        ViewGroup frame = (ViewGroup) controls.getTrickPlay().getChildAt(0);
        assertEquals(0f, frame.getAlpha(), 0f);
        SeekControl seekBar = controls.getSeekControl();
        int[] at = new int[2];
        seekBar.getLocationInWindow(at);
        // Touches are dispatched at window coordinates, so the whole seek bar must lie inside the
        // window.
        assertTrue("seek bar at " + at[1] + " below the screen", at[1] + seekBar.getHeight() <= decor.getHeight());
        int y = at[1] + seekBar.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        // Down at a tenth of the width, moved to half. The position must land within a tenth of
        // the duration from its middle, e.g. 25–35 min for a 60 min recording.
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + seekBar.getWidth() / 10f, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, at[0] + seekBar.getWidth() / 2f, y, 0));
        long dragged = seekBar.getPosition();
        assertTrue(dragged + " of " + controls.getDuration(), Math.abs(dragged - controls.getDuration() / 2) < controls.getDuration() / 10);
        PhoneScreen.await(decor, "thumbnail shown", () -> frame.getAlpha() == 1f, 3_000);
        ImageView image = AppRun.findView(frame, ImageView.class);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertSame(controls.getBif().getBitmapForTimestamp(dragged), ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(DisplayFormatter.formattedIntervalMillis(dragged), AppRun.findView(frame, TextView.class).getText().toString());
        // Dragging alone does not seek.
        assertEquals(10_000, exo.getCurrentPosition());
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, at[0] + seekBar.getWidth() / 2f, y, 0));
        // Letting go seeks to exactly the dragged-to position.
        assertEquals(dragged, exo.getCurrentPosition());
        PhoneScreen.await(decor, "thumbnail hidden", () -> frame.getAlpha() == 0f, 3_000);

        // Finishing and taking the activity down must close the recorder session.
        player.get().finish();
        player.pause().stop().destroy();
        PhoneScreen.await(screen, "session closed", () -> sHosts.recorder.getSessionCount() == 0, 30_000);
    }

    /** The control's icon as drawn. */
    private static Bitmap icon(View decor, int id) {
        // A 48×48 ARGB copy of the icon. It is drawn from a new drawable of the constant state, so
        // setBounds leaves the view's own drawable alone.
        ImageView view = decor.findViewById(id);
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Drawable icon = view.getDrawable().getConstantState().newDrawable();
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void tap(View decor, float x, float y) {
        // Down and up at one point 50 ms apart, which makes a tap rather than a drag.
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The ExoPlayer behind the playback coordinator's current player (the screen shows no state of it while nothing decodes). */
    private static ExoPlayer exoPlayer(PlayerActivity activity) throws Exception {
        // Reaches private fields by name. Renaming router, playbackCoordinator, exoPlayer or
        // player in the app breaks this lookup.
        Router router = (Router) field(BaseMobileActivity.class, "router").get(activity);
        Controller playerController = router.getBackstack().get(0).controller();
        Controller playback = playerController.getChildRouters().get(0).getControllerWithTag("root");
        PlaybackCoordinator coordinator = (PlaybackCoordinator) field(PlaybackController.class, "playbackCoordinator").get(playback);
        // Blocks until the player source gives its first player.
        Object player = coordinator.getPlayerSource().blockingFirst();
        Object local = field(player.getClass(), "exoPlayer").get(player);
        return (ExoPlayer) field(local.getClass(), "player").get(local);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // setAccessible is needed because the fields are private.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
