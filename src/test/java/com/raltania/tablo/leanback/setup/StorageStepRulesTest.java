/*
 * Runs SetupStorageVM against a stub APIProvider whose drive list is parsed from JSON built by
 * drive(). It checks which State the view model reports and when its format action reaches
 * formatHardDrive. state() loads a view model, takes its first state and unloads it. load() hands
 * back the live view model so the format action can be executed. The stub records each index sent
 * to formatHardDrive in mFormatted.
 */
package com.raltania.tablo.leanback.setup;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.raltania.stubs.hosts.AppRun;
import com.google.gson.GsonBuilder;
import com.raltania.tablo.model.objects.server.Drive;
import com.raltania.tablo.model.objects.server.HardDriveInfo;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.viewmodel.leanback.setup.steps.SetupStorageVM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

/** Which drive the storage step looks at, and when "format" sends a format request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StorageStepRulesTest {

    /**
     * Only the Drive and HardDriveInfo deserializers are registered, which is enough to read a
     * JSON array of drives as a HardDriveInfo.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Drive.class, Drive.Deserializer.INSTANCE)
            .registerTypeAdapter(HardDriveInfo.class, HardDriveInfo.Deserializer.INSTANCE)
            .create();

    /**
     * JUnit makes a new instance per test, so the list starts empty in each one.
     */
    private final List<Integer> mFormatted = new ArrayList<>();

    @Test
    public void anExternalDriveIsPreferredAndCloudDrivesNeverCount() {
        // The external drive at index 2 wins even though the internal drive at index 1 is waiting
        // for a format.
        SetupStorageVM.State state = state(drive("cloud", true, "none", "ready"), drive("internal", true, "pending", "none"), drive("external", true, "none", "ready"));
        assertEquals(SetupStorageVM.State.StorageReady.class, state.getClass());
        assertEquals(2, ((SetupStorageVM.State.StorageReady) state).getDriveIndex());

        state = state(drive("cloud", true, "none", "ready"), drive("internal", true, "pending", "none"));
        // The index still counts the cloud drive at position 0, so it is a position in the full
        // list, not among usable drives.
        assertEquals(1, ((SetupStorageVM.State.StorageRequiresFormat) state).getDriveIndex());

        // A disconnected external drive is not usable, and with only a cloud drive left the
        // storage is unavailable, just as with no drives at all.
        assertEquals(SetupStorageVM.State.StorageUnavailable.class, state(drive("cloud", true, "none", "ready"), drive("external", false, "none", "ready")).getClass());
        assertEquals(SetupStorageVM.State.StorageUnavailable.class, state().getClass());
    }

    @Test
    public void formatStatesOfAnIdleDrive() {
        assertEquals(SetupStorageVM.State.StorageRequiresFormat.class, state(drive("external", true, "reformat", "none")).getClass());
        assertEquals(SetupStorageVM.State.StorageRequiresFormat.class, state(drive("external", true, "authorized", "none")).getClass());
        assertEquals(SetupStorageVM.State.StorageRequiresReconnect.class, state(drive("external", true, "declined", "none")).getClass());
        assertEquals(SetupStorageVM.State.StorageFormatFailed.class, state(drive("external", true, "error", "none")).getClass());
        // a busy drive's busy state wins over its format state
        assertEquals(SetupStorageVM.State.StorageMaintenanceInProgress.class, state(drive("external", true, "error", "maintenance")).getClass());
    }

    @Test
    public void formatIsSentOnlyForADriveThatRequiresIt() throws Exception {
        SetupStorageVM ready = load(drive("external", true, "none", "ready"));
        ready.getFormatStorageAction().execute().subscribe();
        // The condition never becomes true, so the wait can end only at its limit, leaving time
        // for a wrongly sent format to show up.
        AppRun.runUntil(() -> false, 300);
        assertEquals(List.of(), mFormatted);

        SetupStorageVM requiresFormat = load(drive("cloud", true, "none", "ready"), drive("external", true, "pending", "none"));
        requiresFormat.getFormatStorageAction().execute().subscribe();
        AppRun.runUntil(() -> !mFormatted.isEmpty(), 20_000);
        // Index 1 is the pending external drive's place behind the cloud drive.
        assertEquals(List.of(1), mFormatted);
    }

    @Test
    public void drivesAreReadUnderATurkishDefaultLocale() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            // "internal", "authorized" and "maintenance" each hold an i, which Turkish upper-cases to a dotted I
            assertEquals(SetupStorageVM.State.StorageMaintenanceInProgress.class, state(drive("internal", true, "authorized", "maintenance")).getClass());
        } finally {
            // Restored in finally so a failed assertion does not leave the Turkish locale set for
            // later tests in the same JVM.
            Locale.setDefault(saved);
        }
    }

    private SetupStorageVM.State state(String... drives) {
        SetupStorageVM vm = load(drives);
        // Only the first emitted state is taken, and the view model is unloaded once it has been
        // read.
        SetupStorageVM.State state = vm.getState().blockingFirst();
        vm.unload();
        return state;
    }

    private SetupStorageVM load(String... drives) {
        // With no arguments the array is "[]", which gives the empty drive list used for the
        // unavailable case.
        HardDriveInfo info = GSON.fromJson("[" + String.join(",", drives) + "]", HardDriveInfo.class);
        SetupStorageVM vm = new SetupStorageVM(new SetupStorageVM.APIProvider() {
            @Override public Observable<HardDriveInfo> subscribeHardDriveInfo() { return Observable.just(info); }

            // fromRunnable defers the add until subscription, so mFormatted changes only if the
            // view model subscribes to the returned Completable.
            @Override public Completable formatHardDrive(int index) { return Completable.fromRunnable(() -> mFormatted.add(index)); }

            @Override public Observable<TabloType> subscribeTabloType() { return Observable.just(TabloType.values()[0]); }
        });
        // load runs before the caller reads state or executes the action.
        vm.load();
        return vm;
    }

    private static String drive(String kind, boolean connected, String formatState, String busyState) {
        // Arguments are inserted without escaping, so they must not contain quotes; size and usage
        // are the same for every drive.
        return "{\"name\":\"Drive\",\"kind\":\"" + kind + "\",\"connected\":" + connected + ",\"format_state\":\"" + formatState
                + "\",\"busy_state\":\"" + busyState + "\",\"size_mib\":1000,\"usage_mib\":0}";
    }
}
