/*
 * Tests SetupVM's step order with no screens: a Provider returns fixed server, update and location
 * data, and mState records every State the VM emits. Each test builds the VM with start, fires a
 * completion action and polls mState for the next step. The location subject is a field, so a test
 * can push a new location after the VM has subscribed.
 */
package com.raltania.tablo.leanback.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonParser;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.server.LocationInfo;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.ServerUpdateInfo;
import com.raltania.tablo.viewmodel.leanback.setup.SetupVM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * The setup wizard's step rules: a failing update check does not block setup, an update on offer
 * shows the software-upgrade step, and the location step needs both the user's Continue and a
 * location the recorder reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SetupStepsRulesTest {

    /**
     * Server info parsed through APIParser like a recorder reply. setup_completed false makes the
     * VM start at the welcome step.
     */
    private static final String SERVER = "{\"server_id\":\"SID_RULES\",\"name\":\"Rules\",\"timezone\":\"America/New_York\",\"version\":\"2.2.42\","
            + "\"build_number\":1,\"setup_completed\":false,\"availability\":\"ready\",\"product\":\"tablo\",\"local_address\":\"127.0.0.48\","
            + "\"model\":{\"type\":\"quad\",\"name\":\"Recorder\",\"device\":\"quad\",\"tuners\":4,\"wifi\":false}}";
    /**
     * Update info with nothing on offer: state none and a null available update.
     */
    private static final String NO_UPDATE = "{\"state\":\"none\",\"available_update\":null,\"last_checked_date\":\"2026-01-01T00:00:00Z\","
            + "\"last_update\":null,\"current_step\":null,\"sequence\":[\"downloading\",\"installing\",\"rebooting\"]}";
    /**
     * Update info with a release on offer, which is the case that adds the software-upgrade step.
     */
    private static final String UPDATE = "{\"state\":\"available\",\"available_update\":{\"release_date\":\"2026-01-01T00:00:00Z\",\"version\":\"2.2.50\","
            + "\"identifier\":\"release-2.2.50\",\"release_notes\":\"notes\",\"size\":120},\"last_checked_date\":\"2026-01-01T00:00:00Z\","
            + "\"last_update\":null,\"current_step\":null,\"sequence\":[\"downloading\",\"installing\",\"rebooting\"]}";

    /**
     * Starts with a null location and timezone, so the location step cannot finish until a test
     * pushes a resolved one with onNext.
     */
    private final BehaviorSubject<LocationInfo> mLocation = BehaviorSubject.createDefault(location("{\"location\":null,\"timezone\":null}"));
    /**
     * Holds the latest State only; a test sees just the most recent step, not the ones in between.
     */
    private final AtomicReference<SetupVM.State> mState = new AtomicReference<>();

    @Test
    public void aFailingUpdateCheckSkipsTheUpgradeStep() throws Exception {
        // The update check fails with an IOException while the update info reports nothing, and
        // Welcome still moves straight on to antenna.
        SetupVM vm = start(Observable.error(new IOException("no route")), NO_UPDATE);
        vm.getWelcomeCompleteAction().execute().subscribe();
        await(SetupVM.State.SetupAntenna.INSTANCE);
    }

    @Test
    public void anUpdateOnOfferShowsTheUpgradeStep() throws Exception {
        // The check completes without emitting, so the offer reaches the VM only through
        // subscribeServerUpdateInfo's UPDATE.
        SetupVM vm = start(Observable.empty(), UPDATE);
        vm.getWelcomeCompleteAction().execute().subscribe();
        assertTrue(AppRun.runUntil(() -> mState.get() instanceof SetupVM.State.SoftwareUpdate, 30_000));
    }

    @Test
    public void locationNeedsContinueAndALocation() throws Exception {
        SetupVM vm = start(Observable.empty(), NO_UPDATE);
        vm.getWelcomeCompleteAction().execute().subscribe();
        await(SetupVM.State.SetupAntenna.INSTANCE);
        vm.getSetupAntennaCompleteAction().execute().subscribe();
        await(SetupVM.State.SetupLocation.INSTANCE);

        // Continue alone must not advance the step. Proving that a step does not change needs a
        // fixed 500 ms pause followed by a single check, because a poll cannot wait for something
        // that never happens.
        vm.getSetupLocationCompleteAction().execute().subscribe();
        AppRun.runUntil(() -> false, 500);
        assertEquals(SetupVM.State.SetupLocation.INSTANCE, mState.get());

        // Once a location with a name and postal code arrives, the Continue already given is
        // enough: the VM moves to storage with no second Continue.
        mLocation.onNext(location("{\"location\":{\"name\":\"New York, NY\",\"postal_code\":\"10001\"},\"timezone\":{\"name\":\"America/New_York\"}}"));
        await(SetupVM.State.SetupStorage.INSTANCE);
    }

    /**
     * Builds a SetupVM on the given update check and update info. The server reports setup
     * incomplete, and the VM is loaded only after mState is subscribed so the states emitted by
     * load are recorded.
     */
    private SetupVM start(Observable<ServerUpdateInfo> check, String updateInfo) throws Exception {
        ServerInfo server = APIParser.fromJson(JsonParser.parseString(SERVER), ServerInfo.class);
        ServerUpdateInfo update = APIParser.fromJson(JsonParser.parseString(updateInfo), ServerUpdateInfo.class);
        SetupVM vm = new SetupVM(RuntimeEnvironment.getApplication(), new Provider() {
            @Override public Observable<ServerInfo> subscribeServerInfo() { return Observable.just(server); }
            @Override public Observable<Boolean> subscribeSetupComplete() { return Observable.just(false); }
            @Override public Observable<ServerUpdateInfo> checkForAvailableFirmwareUpdate() { return check; }
            @Override public Observable<ServerUpdateInfo> subscribeServerUpdateInfo() { return Observable.just(update); }
            @Override public Observable<LocationInfo> subscribeLocationInfo() { return mLocation; }
        });
        vm.getState().subscribe(mState::set);
        vm.load();
        // Every test starts from Welcome; a failure here points at load rather than at the step
        // under test.
        assertTrue(AppRun.runUntil(() -> mState.get() instanceof SetupVM.State.Welcome, 30_000));
        return vm;
    }

    private void await(SetupVM.State state) throws InterruptedException {
        // Compares with equals against the step objects' INSTANCE values; the failure message
        // shows the last state seen.
        assertTrue("state: " + mState.get(), AppRun.runUntil(() -> state.equals(mState.get()), 30_000));
    }

    private static LocationInfo location(String json) {
        return APIParser.fromJson(JsonParser.parseString(json), LocationInfo.class);
    }

    /** Answers nothing the steps under test don't ask for. */
    private abstract static class Provider extends SetupVM.APIProvider {
        /**
         * Each stream the steps under test don't use never emits and each Completable never
         * completes, so a step that does ask for one of them stalls instead of failing. The class
         * stays abstract and leaves its five data methods to the anonymous subclass in start.
         */
        @Override public Observable<com.raltania.tablo.model.preferences.PreferencesStore> subscribePreferences() { return Observable.never(); }
        @Override public Observable<com.raltania.tablo.model.api.data.FulfilledList<com.raltania.tablo.model.objects.guide.GuideChannel>> subscribeGuideChannels() { return Observable.never(); }
        @Override public Observable<com.raltania.tablo.model.objects.server.GuideState> subscribeGuideState() { return Observable.never(); }
        @Override public Completable updateCommercialSkipEnabled(boolean enabled) { return Completable.never(); }
        @Override public Observable<com.raltania.tablo.model.objects.server.SettingsInfo> subscribeSettingsInfo() { return Observable.never(); }
        @Override public Completable updateCommercialSkipPlayerPreference(boolean commercialSkipEnabled) { return Completable.never(); }
        @Override public Observable<Boolean> subscribePremiumServicesAvailable() { return Observable.never(); }
        @Override public Observable<Boolean> subscribeCommercialSkipSupported() { return Observable.never(); }
        @Override public Observable<com.raltania.tablo.model.objects.server.ResolvedLocationInfo> resolveLocation(String postalCode) { return Observable.never(); }
    }
}
