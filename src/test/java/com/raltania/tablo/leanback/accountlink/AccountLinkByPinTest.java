package com.raltania.tablo.leanback.accountlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.raltania.stubs.hosts.AccountLinkHost;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.viewmodel.leanback.accountlink.AccountManagerVM;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * L5 through its view model in the running app (this build's VariantConfig does not choose the
 * account-link screen):
 * the provider stand-in hands out a PIN (refresh stays off while awaiting); the PIN entered on the
 * provider's page links the account, and the view model resolves keys the recorder stand-in
 * accepts and names that recorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class AccountLinkByPinTest {

    private static AppRun sHosts;
    private static RecorderHost sRecorder;
    private static AccountLinkHost sAccountLink;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts("127.0.0.45", 18846);
        sRecorder = sHosts.recorder;
        sAccountLink = sHosts.accountLink;
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void pinLinksTheAccountToTheRecorder() throws Exception {
        AccountManagerVM vm = new AccountManagerVM();
        AtomicReference<AccountManagerVM.State> state = new AtomicReference<>();
        // Only the latest state is kept; the polls below read it, so a state that passes between
        // two polls is not seen.
        Disposable watching = vm.getState().subscribe(state::set);
        vm.load();

        boolean linkShown = AppRun.runUntil(() -> state.get() instanceof AccountManagerVM.State.AwaitingLink, 30_000);
        // The failure message shows an Error's cause, or else the state itself; String.valueOf
        // prints null if nothing has been emitted yet.
        assertTrue(String.valueOf(state.get() instanceof AccountManagerVM.State.Error
                ? ((AccountManagerVM.State.Error) state.get()).getError().getCause() : state.get()), linkShown);
        AccountManagerVM.State.AwaitingLink awaiting = (AccountManagerVM.State.AwaitingLink) state.get();
        String pin = awaiting.getLink().getPinCode();
        assertEquals(6, pin.length());
        assertEquals("Stand-in Cloud", awaiting.getIsp().getName());
        // blockingFirst takes the first value of the enabled flag; reload is expected to be off
        // while a PIN is awaited.
        assertFalse(vm.getReloadAction().isEnabled().blockingFirst());

        assertTrue(sAccountLink.confirm(pin));
        assertTrue(AppRun.runUntil(() -> state.get() instanceof AccountManagerVM.State.Linked, 30_000));
        AccountManagerVM.State.Linked linked = (AccountManagerVM.State.Linked) state.get();
        assertEquals(sRecorder.getServerId(), linked.getTabloInfo().getServerID());
        assertNotEquals(RecorderHost.DEFAULT_ACCESS_KEY, linked.getKeys().getAccessKey());
        watching.dispose();
        vm.unload();
    }
}
