/*
 * Walks one recorder view model through a table of server-side changes and checks the State it
 * settles into after each one. A recorder host on a loopback address is started once for the class
 * and stopped after it. The test hands the application to sHosts.select, waits for the active
 * recorder's view model, then loads and opens it, so every step starts from an open recorder. Each
 * step changes the host's recorder and blocks until subscribeState emits an instance of the
 * expected class, and states that carry a version are matched against what the host reports. A
 * last loop closes and reopens the same view model at three versions to check the state chosen at
 * open time.
 */
package com.raltania.tablo.ui;

import static com.raltania.tablo.ui.RecorderOnLoopback.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel.State;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

/** One walk through the recorder view model's states, each step set on the stand-in's server info and subscription. */
@RunWith(RobolectricTestRunner.class)
public class TabloViewModelStatesTest {

    private static RecorderOnLoopback sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = new RecorderOnLoopback("127.0.0.31", 18832);
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    /**
     * Pairs a change with the State subclass expected after it, as an Object[] row, so the walk
     * can be written as one table; the loop below casts both cells back to these types.
     */
    private static Object[] step(Consumer<RecorderHost> change, Class<? extends State> expected) {
        return new Object[]{change, expected};
    }

    @Test
    public void statesFollowServerInfo() {
        // The cast needs the Robolectric application to be a MainApplication, and no @Config here
        // names another class.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        sHosts.select(app);
        // as the recorder screen does: load the active recorder's view model and open it
        TabloViewModel tablo = await(app.getTabloManagerVM().getActiveTabloViewModel(), Optional::isPresent).get();
        tablo.load();
        tablo.getOpenAction().executeNow();
        await(tablo.subscribeState(), State::isOpen);
        // With the state open, the first value of isReady must be true; the closing loop checks
        // the opposite after each close.
        assertTrue(tablo.isReady().blockingFirst());

        // consecutive steps expect different states, so each wait sees the change itself
        Object[][] walk = {
                step(r -> r.setSetupCompleted(false), State.SetupIncomplete.class),
                step(r -> r.setAvailability("software_updating"), State.SoftwareUpdating.class),
                step(r -> r.setAvailability("ready"), State.SetupIncomplete.class),
                step(r -> r.setSetupCompleted(true), State.Open.class),
                step(r -> r.setVersion("2.2.39"), State.UpdateRequired.class), // odd patch = beta: minimum 2.2.41
                step(r -> r.setVersion("2.2.38"), State.Open.class),
                step(r -> r.setVersion("2.2.18"), State.UpdateRequired.class), // lowest updatable
                step(r -> r.setAvailability("maintenance"), State.MaintenanceMode.class),
                step(r -> r.setAvailability("ready"), State.UpdateRequired.class),
                step(r -> r.setVersion("2.2.16"), State.FirmwareTooOldForUpdate.class),
                step(r -> r.setVersion("2.2.42"), State.Open.class),
                step(r -> r.setAvailability("maintenance"), State.MaintenanceMode.class),
                step(r -> r.setAvailability("ready"), State.Open.class),
                step(r -> { r.setSubscriptionState("guide", "grace"); r.setProduct("tablo_hdmi"); }, State.NoSubscriptionHDMIBarrier.class),
                step(r -> r.setSubscriptionState("guide", "trial"), State.Open.class),
                step(r -> r.setSubscriptionState("guide", "expired"), State.NoSubscriptionHDMIBarrier.class),
                step(r -> r.setProduct("tablo"), State.Open.class), // the barrier is for the HDMI product only
        };
        // An index loop rather than a for-each, so the wait's message can name the 1-based step:
        // the fifth row waits under "step 5 UpdateRequired".
        for (int i = 0; i < walk.length; i++) {
            Object[] s = walk[i];
            @SuppressWarnings("unchecked") Consumer<RecorderHost> change = (Consumer<RecorderHost>) s[0];
            Class<?> expected = (Class<?>) s[1];
            // The change is made on the host's recorder object, and the view model only learns of
            // it through its own connection, which the wait below observes.
            change.accept(sHosts.recorder);
            // The matching state is kept so its fields can be compared with the host below.
            State state = await("step " + (i + 1) + " " + expected.getSimpleName(), tablo.subscribeState(), expected::isInstance);
            // The version the host serves now: the one this step set, or the last one set before
            // it.
            String version = sHosts.recorder.get("/server/info").getAsJsonObject().get("version").getAsString();
            // Only these two states carry a version to compare, and UpdateRequired also carries
            // the server id, which must equal the host's.
            if (state instanceof State.UpdateRequired) {
                assertEquals(version, ((State.UpdateRequired) state).getServerVersion().toString());
                assertEquals(sHosts.recorder.getServerId(), ((State.UpdateRequired) state).getServerID());
            } else if (state instanceof State.FirmwareTooOldForUpdate) {
                assertEquals(version, ((State.FirmwareTooOldForUpdate) state).getServerVersion().toString());
            }
        }

        // the same rules when the version is already out of range as the recorder is opened
        // (too old is final for that recorder object: it is not closed and reopened)
        String[][] atOpen = {{"2.2.30", "UpdateRequired"}, {"2.2.42", "Open"}, {"2.2.16", "FirmwareTooOldForUpdate"}};
        for (String[] c : atOpen) {
            // Waits for the previous open to finish before closing, so a close never overlaps an
            // open that is still running. On the first pass that is the open above; after that it
            // is the reopen below.
            await("last open", tablo.getOpenAction().isExecuting(), executing -> !executing);
            tablo.getCloseAction().executeNow();
            await("close", tablo.subscribeState(), State::isClosed);
            // Once closed, the recorder is no longer ready, so the first value of isReady must be
            // false.
            assertFalse(tablo.isReady().blockingFirst());
            // The version is set while the view model is closed, so the reopen finds it from the
            // start rather than as a change.
            sHosts.recorder.setVersion(c[0]);
            tablo.getOpenAction().executeNow();
            // Matching is by simple class name, so each expected string in atOpen must equal a
            // State subclass's getSimpleName(); for "2.2.30" that is UpdateRequired.
            await("open at " + c[0], tablo.subscribeState(), st -> st.getClass().getSimpleName().equals(c[1]));
        }
    }
}
