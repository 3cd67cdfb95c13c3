package com.raltania.tablo.ui.player.cast;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.cast.framework.CastContext;
import com.raltania.stubs.hosts.CastStandIn;

import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * M12 with no cast device around (the served framework's CastContext needs Play services' cast
 * module, which Robolectric lacks, so the context is the stand-in's): the button state, the overlay
 * and the playback place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = {CastStandIn.Context.class, CastStandIn.Sessions.class})
public class CastCoordinatorTest {

    @Test
    public void withNoCastDeviceTheButtonIsHiddenAndPlaybackStaysLocal() {
        CastCoordinator coordinator = new CastCoordinator(CastContext.getSharedInstance(RuntimeEnvironment.getApplication()));
        TestObserver<CastCoordinator.ConnectionState> state = coordinator.getConnectionState().test();
        TestObserver<Boolean> overlay = coordinator.getShouldShowIntroductoryOverlay().test();
        TestObserver<CastCoordinator.PlaybackLocation> location = coordinator.getPlaybackLocation().test();
        shadowOf(Looper.getMainLooper()).idle();
        state.assertValue(CastCoordinator.ConnectionState.NO_DEVICES_AVAILABLE);
        overlay.assertValue(false);
        location.assertValue(CastCoordinator.PlaybackLocation.Local.INSTANCE);
    }
}
