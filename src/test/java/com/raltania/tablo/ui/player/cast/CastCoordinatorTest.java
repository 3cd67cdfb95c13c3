package com.raltania.tablo.ui.player.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.stubs.hosts.CastStandIn;
import com.raltania.tablo.mobile.ui.PhoneScreen;
import com.raltania.tablo.mobile.ui.player.PlayerActivity;
import com.raltania.tablo.mobile.ui.showgrid.ShowGridItemView;

import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * M12 (the served framework's CastContext needs Play services' cast module, which Robolectric
 * lacks, so the context is the stand-in's): with no cast device the button stays hidden and playback
 * local; with a cast session a recording loads there at its kept position with its object path,
 * the position the cast device reports is kept on the recorder after the player closes, and the
 * player opened from the cast notification plays that recording again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastStandIn.Context.class, CastStandIn.Sessions.class, CastStandIn.MediaClient.class})
public class CastCoordinatorTest {

    // The metadata key under which the cast media carries the recording's object path.
    private static final String PATH_KEY = "Tablo.CastController.METADATA_KEY_MEDIA_OBJECT_PATH";
    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.97", 18910);
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @After
    public void disconnect() {
        CastStandIn.disconnect();
    }

    @Test
    public void playbackStaysLocalWithoutACastDeviceAndGoesToTheCastSession() throws Exception {
        CastCoordinator coordinator = new CastCoordinator(CastContext.getSharedInstance(RuntimeEnvironment.getApplication()));
        TestObserver<CastCoordinator.ConnectionState> state = coordinator.getConnectionState().test();
        TestObserver<Boolean> overlay = coordinator.getShouldShowIntroductoryOverlay().test();
        TestObserver<CastCoordinator.PlaybackLocation> location = coordinator.getPlaybackLocation().test();
        // Idling delivers the coordinator's first values before they are asserted.
        shadowOf(Looper.getMainLooper()).idle();
        state.assertValue(CastCoordinator.ConnectionState.NO_DEVICES_AVAILABLE);
        overlay.assertValue(false);
        location.assertValue(CastCoordinator.PlaybackLocation.Local.INSTANCE);

        // A recording played while casting loads on the cast device, at its kept 10:00, with its object path.
        CastStandIn.connect();
        // The cast session is already connected when the recorder screen opens, so the player
        // starts with it.
        Activity activity = PhoneScreen.openRecorder(sHosts);
        View screen = activity.getWindow().getDecorView();
        PhoneScreen.chooseInDrawer(screen, "Recordings");
        PhoneScreen.await(screen, "recordings", () -> AppRun.findView(screen, ShowGridItemView.class) != null, 60_000);
        PhoneScreen.await(screen, "Kitchen Table", () -> AppRun.findText(screen, "Kitchen Table") != null || PhoneScreen.scrollGrid(screen), 30_000);
        // Clearing earlier launches ensures the next recorded launch comes from the click below.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent[] play = new Intent[1];
        // The click is repeated until a launch is recorded.
        PhoneScreen.await(screen, "player started", () -> {
            AppRun.click(AppRun.findText(screen, "Kitchen Table"));
            play[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return play[0] != null;
        }, 30_000);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play[0]).setup();
        View decor = player.get().getWindow().getDecorView();
        PhoneScreen.await(decor, "cast load", () -> CastStandIn.loadedMedia().size() == 1, 60_000);
        assertNotNull(AppRun.findText(decor, "Casting to " + CastStandIn.DEVICE_NAME));
        MediaInfo media = CastStandIn.loadedMedia().get(0);
        // The cast content ID is the playlist URL of the recorder's first session.
        assertEquals(sHosts.recorder.getSessions().get(0).get("playlist_url").getAsString(), media.getContentId());
        assertEquals(media.getContentId(), media.getMetadata().getString("Tablo.CastController.METADATA_KEY_CONTENT_ID"));
        // The path is stored as a quoted JSON string.
        assertEquals("\"/recordings/series/episodes/5003\"", media.getMetadata().getString(PATH_KEY));
        // The kept 10:00 is 600 000 ms.
        assertEquals(600_000, CastStandIn.loadOptions().get(0).getPlayPosition());

        // The player closes; the recorder's session goes on for the cast device, whose position is kept.
        player.get().finish();
        // Finishing and then running the lifecycle to destroy closes the player the way the system
        // would.
        player.pause().stop().destroy();
        // The cast device reports 900 000 ms of 1 800 000. The recorder keeps seconds, so it must
        // store 900.
        CastStandIn.progress(900_000, 1_800_000);
        PhoneScreen.await(screen, "cast position kept", () -> sHosts.recorder.get("/recordings/series/episodes/5003")
                .getAsJsonObject().getAsJsonObject("user_info").get("position").getAsInt() == 900, 30_000);
        // Still one session, so closing the player opened no second one.
        assertEquals(1, sHosts.recorder.getSessionCount());

        // The cast notification opens the player without media: it plays the cast recording from there.
        ActivityController<PlayerActivity> resumed = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)).setup();
        View resumedDecor = resumed.get().getWindow().getDecorView();
        // The second load comes from the player opened with a bare intent.
        PhoneScreen.await(resumedDecor, "cast reload", () -> CastStandIn.loadedMedia().size() == 2, 60_000);
        assertEquals("\"/recordings/series/episodes/5003\"", CastStandIn.loadedMedia().get(1).getMetadata().getString(PATH_KEY));
        // The reload starts at the position the cast device last reported, 900 000 ms (15:00).
        assertEquals(900_000, CastStandIn.loadOptions().get(1).getPlayPosition());
        assertNotNull(AppRun.findText(resumedDecor, "Casting to " + CastStandIn.DEVICE_NAME));
        resumed.get().finish();
        resumed.pause().stop().destroy();
    }
}
