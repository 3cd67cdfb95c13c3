package com.raltania.tablo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.raltania.stubs.hosts.AssociationHost;
import com.raltania.stubs.hosts.BongourHost;
import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.model.api.RestAPIAuthenticator;
import com.raltania.tablo.model.api.data.Fulfilled;
import com.raltania.tablo.model.api.internal.notifier.EventSourceNotifier;
import com.raltania.tablo.model.notifier.NotifierSession;
import com.raltania.tablo.model.objects.guide.GuideChannel;
import com.raltania.tablo.model.objects.paths.ObjectPath;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.ServerUpdateInfoOld;
import com.raltania.tablo.model.objects.server.SettingsInfo;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.pvr.TabloAPI;
import com.raltania.tablo.viewmodel.tablomanagement.ReachableTabloViewData;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.observers.TestObserver;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as it starts (TabloApplication): its first scan finds the recorder stand-in, the user
 * picks it, the app opens it, reads what it asks for, and a change made through the app shows in
 * a later read and on the notification stream.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenRecorderThroughAppTest {

    /**
     * These hosts are shared by the one test; they start in startHosts and stop in stopHosts.
     */
    private static RecorderHost sRecorder;
    private static BongourHost sBongour;
    private static AssociationHost sAssociation;

    @BeforeClass
    public static void startHosts() throws Exception {
        // The recorder starts first because the discovery and association hosts are each
        // constructed with it.
        sRecorder = new RecorderHost("127.0.0.20", 8887).start();
        sBongour = new BongourHost("127.0.0.20", 18820, sRecorder).start();
        // Its port is passed as 0, and the association URL below is taken from getBaseUrl rather
        // than built from the address, unlike the discovery ports.
        sAssociation = new AssociationHost("127.0.0.20", 0, sRecorder).start();
        System.setProperty("tablo.bongour.address", "127.0.0.20");
        // Discovery requests go to 18820, the port the BongourHost was built with, and answers
        // come back on the next port, 18821.
        System.setProperty("tablo.bongour.request_port", "18820");
        System.setProperty("tablo.bongour.response_port", "18821");
        System.setProperty("tablo.association_server.url", sAssociation.getBaseUrl());
    }

    @AfterClass
    public static void stopHosts() {
        // The hosts are stopped in the reverse of their start order, so the two hosts built on the
        // recorder stop before it does.
        sAssociation.stop();
        sBongour.stop();
        sRecorder.stop();
    }

    @Test
    public void discoveredRecorderOpensReadsAndReportsChanges() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        TabloManagerViewModel managerVM = app.getTabloManagerVM();

        // This polls the discovered list until it is no longer loading; blockingFirst reads the
        // current value on each pass, and the looper turns between passes so the scan can
        // progress.
        Loaded<List<ReachableTabloViewData>> scan = await(() -> managerVM.getDiscoveredTablos().blockingFirst(), loaded -> !loaded.isLoading());
        // The scan must end done, not failed; the message carries the whole Loaded value, so a
        // failure shows what came back.
        assertTrue(String.valueOf(scan), scan.isDone());
        // Exactly one entry is expected, and the next lines match it to the RecorderHost by server
        // id.
        assertEquals(1, scan.getValue().size());
        ReachableTabloViewData found = scan.getValue().get(0);
        assertEquals(sRecorder.getServerId(), found.getTabloInfo().getServerID());

        // As the device list and the recorder screen do: select, then load and open.
        managerVM.getSelectTabloAction().execute(found).test();
        // Selection is posted work, so the test waits until the active Tablo becomes present
        // instead of reading it at once.
        Tablo tablo = await(() -> app.getTabloManager().getActiveTablo().blockingFirst(), active -> active.isPresent()).get();
        TabloViewModel tabloVM = await(() -> managerVM.getActiveTabloViewModel().blockingFirst(), vm -> vm.isPresent()).get();
        tabloVM.load();
        TestObserver<Void> opening = tabloVM.getOpenAction().execute().test();
        // The wait stops when the Tablo reports open or when the open action's completable has
        // terminated with either success or error; await(0, MILLISECONDS) only checks and does not
        // block. A failed open therefore ends the wait early, and the next assertion reports why.
        await(() -> tablo.getStateValue().isOpen() || opening.await(0, TimeUnit.MILLISECONDS), done -> done);
        TabloViewModel.State state = tabloVM.subscribeState().blockingFirst();
        // On failure the message shows the cause inside the view model's Error state, or the state
        // itself otherwise.
        assertTrue("not open: " + (state instanceof TabloViewModel.State.Error ? ((TabloViewModel.State.Error) state).getError().getCause() : state),
                tablo.getStateValue().isOpen());

        // The ten resources read at open (/server/update/info read as two) were asked of the stand-in
        // and hold what it serves.
        for (String resource : Arrays.asList("/server/info", "/server/capabilities", "/server/update/info", "/account/subscription",
                "/server/guide/status", "/server/location", "/server/tuners", "/server/harddrives", "/settings/info")) {
            // The RecorderHost records each request as method plus path, so each string's presence
            // proves the app asked for that resource during open.
            assertTrue(resource, sRecorder.getRequests().contains("GET " + resource));
        }
        // Each expected value below is what the RecorderHost serves, read back through the API of
        // the opened Tablo.
        TabloAPI api = tablo.getAPI();
        ServerInfo info = api.getServerInfo().blockingFirst();
        assertEquals(sRecorder.getServerId(), info.getServerID());
        assertEquals("Stand-in Recorder", info.getName());
        assertEquals("2.2.42", info.getVersion().toString());
        assertEquals(3, api.getServerCapabilities().blockingFirst().getCapabilities().size());
        assertEquals(3, api.getServerUpdateInfo().blockingFirst().getUpdateStepSequence().size());
        assertEquals(ServerUpdateInfoOld.State.NONE, api.getServerUpdateInfoOld().blockingFirst().getState());
        assertTrue(api.getAccountInfo().blockingFirst().getGuideSubscription().getState().isActiveOrTrial());
        assertTrue(api.getGuideState().blockingFirst().getLastUpdated().isPresent());
        // Calling get on the location Optional throws when none was sent, so this line also
        // asserts that a location is present.
        assertEquals("10001", api.getLocationInfo().blockingFirst().getLocation().get().getPostalCode());
        assertEquals(4, api.getTunerInfo().blockingFirst().getTuners().size());
        assertEquals("Stand-in Drive", api.getHardDriveInfo().blockingFirst().getDrives().get(0).getName());
        assertEquals(SettingsInfo.LEDState.On.INSTANCE, api.getSettingsInfo().blockingFirst().getLedState());

        // POST /batch: the answer holds exactly the asked keys; an unknown object comes back empty.
        List<ObjectPath> asked = Arrays.asList(ObjectPath.parse("/guide/channels/1"), ObjectPath.parse("/guide/channels/3"),
                ObjectPath.parse("/guide/channels/99"));
        // readBatchObjects runs through the session mediator and issues the POST /batch checked
        // next; the result maps each asked path to a Fulfilled value.
        Map<ObjectPath, Fulfilled<GuideChannel>> batch =
                api.usingSessionMediator(mediator -> mediator.readBatchObjects(asked, GuideChannel.class)).blockingFirst();
        assertTrue(sRecorder.getRequests().contains("POST /batch"));
        // Key-set equality means no asked path was dropped and none was added.
        assertEquals(new HashSet<>(asked), batch.keySet());
        assertTrue(batch.get(asked.get(0)).isLoaded());
        // Channel 99 is unknown to the host and comes back as an error entry under its key, not as
        // a missing key.
        assertTrue(batch.get(asked.get(2)).isError());

        // A rename through the app: a later read shows it, and it is announced on the stream.
        NotifierSession listener = new EventSourceNotifier(new RestAPIAuthenticator())
                .open(new URL(sRecorder.getBaseUrl())).blockingGet();
        // The listener is a separate notifier session opened straight on the recorder's base URL.
        // It subscribes before the rename so that the refresh event is not emitted before anyone
        // is listening.
        TestObserver<List<String>> refreshed = listener.getStreams().getRefreshedResources().test();
        api.updateServerName("Den Recorder").blockingFirst();
        assertEquals("Den Recorder", api.requestServerInfo().blockingFirst().getName());
        // Each emitted value is a list of refreshed paths; the wait passes once any list names
        // /server/info.
        await(() -> refreshed.values().stream().anyMatch(paths -> paths.contains("/server/info")), announced -> announced);
        await(tablo::getNameValue, "Den Recorder"::equals);
        // blockingAwait holds the test until the listener's session has closed.
        listener.close().blockingAwait();

        // A guide refresh through the app changes a resource the app only learns of from its own
        // notification stream.
        Date before = api.getGuideState().blockingFirst().getLastUpdated().get();
        // The wait after this needs a strictly later date, so a guide state that never changes
        // fails the test after 30 s.
        api.refreshGuideData().blockingAwait();
        await(() -> api.getGuideState().blockingFirst().getLastUpdated().get(), date -> date.after(before));

        // The test closes the opened recorder and blocks until the close completes.
        tablo.close().blockingAwait();
    }

    /** Runs the main looper until the value passes (the app posts work to it), for up to 30 s. */
    private static <T> T await(Callable<T> value, Predicate<T> passes) throws Exception {
        // The deadline is 30,000 ms after the first call. Because the time is checked only after a
        // failed test of the value, one last poll always runs past the limit before the timeout is
        // thrown.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // idle runs every task already posted to the main looper; without it, work the app
            // posts there would not run while this thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            T current = value.call();
            if (passes.test(current)) {
                return current;
            }
            if (System.currentTimeMillis() > end) {
                // The last value goes into the message so a timeout shows how far the state got.
                throw new AssertionError("Timed out; last value: " + current);
            }
            // A 50 ms pause between polls keeps the loop from spinning while background threads
            // work.
            Thread.sleep(50);
        }
    }
}
