/*
 * Runs AccountManagerVM against a hand-built APIProvider instead of hosts, so each test chooses
 * what one call returns. Provider answers the cloud-server and ISP lookups at once and leaves
 * creating, refreshing and key resolving as Single.never, which keeps those steps pending unless a
 * test overrides them. run builds a view model on a provider, loads it, waits for a state that
 * passes a predicate, unloads it and hands back the last state; the expiry test keeps its own view
 * model because it acts on it after the wait.
 */
package com.raltania.tablo.leanback.accountlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.model.accountlink.AccountServices;
import com.raltania.tablo.model.accountlink.ISPInfo;
import com.raltania.tablo.model.accountlink.LinkInfo;
import com.raltania.tablo.model.accountlink.ResolvedISP;
import com.raltania.tablo.model.api.APIKeys;
import com.raltania.tablo.model.exceptions.api.NotFoundException;
import com.raltania.tablo.viewmodel.leanback.accountlink.AccountManagerVM;
import com.raltania.tablo.viewmodel.leanback.accountlink.api.APIProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.core.Single;

/** The account-link view model's error paths: an unknown network, and a PIN that expires (refresh makes a new one). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountLinkRulesTest {

    private static final URI CLOUD = URI.create("http://127.0.0.45/cloud");

    @Test
    public void unknownNetworkShowsItsMessage() throws Exception {
        AccountManagerVM.State state = run(new Provider() {
            // The first lookup fails with NotFoundException; run waits for an Error state, and
            // get() reads it after the view model is unloaded.
            @Override public Single<ResolvedISP> resolveCloudServer() { return Single.error(new NotFoundException()); }
        }, s -> s instanceof AccountManagerVM.State.Error).get();
        Context context = RuntimeEnvironment.getApplication();
        AccountManagerVM.State.Error error = (AccountManagerVM.State.Error) state;
        assertEquals("This network is not supported for linking your account.", error.getError().getLocalizedMessage(context));
        assertEquals("Connect to your home network and try again.", error.getError().getCauseOrResolution(context));
    }

    @Test
    public void expiredPinOffersRefreshWhichMakesANewPin() throws Exception {
        AtomicInteger created = new AtomicInteger();
        Provider provider = new Provider() {
            @Override public Single<LinkInfo> createLinkInfo(URI baseUri) {
                int n = created.incrementAndGet();
                // The first call's expiry lies a second in the past and later ones ten minutes
                // ahead: n = 1 gives -1000 ms, n = 2 gives +600000 ms.
                Date expires = new Date(System.currentTimeMillis() + (n == 1 ? -1000 : 600_000));
                // The PIN is "00000" plus the call count, so the first call gives 000001 and the
                // second 000002.
                return Single.just(new LinkInfo("link" + n, "00000" + n, 60_000, false, expires, URI.create("http://127.0.0.45/link/")));
            }
        };
        AccountManagerVM vm = new AccountManagerVM(provider);
        AtomicReference<AccountManagerVM.State> state = new AtomicReference<>();
        vm.getState().subscribe(state::set);
        vm.load();
        assertTrue(AppRun.runUntil(() -> state.get() instanceof AccountManagerVM.State.CodeExpired, 30_000));
        // Unlike while a link is awaited, reload is enabled once the code has expired.
        assertTrue(vm.getReloadAction().isEnabled().blockingFirst());

        vm.getReloadAction().execute().subscribe();
        assertTrue(AppRun.runUntil(() -> state.get() instanceof AccountManagerVM.State.AwaitingLink, 30_000));
        // refreshLinkInfo never answers here, so 000002 can only come from a second createLinkInfo
        // call.
        assertEquals("000002", ((AccountManagerVM.State.AwaitingLink) state.get()).getLink().getPinCode());
        vm.unload();
    }

    private static AtomicReference<AccountManagerVM.State> run(APIProvider provider, java.util.function.Predicate<AccountManagerVM.State> until) throws Exception {
        AccountManagerVM vm = new AccountManagerVM(provider);
        AtomicReference<AccountManagerVM.State> state = new AtomicReference<>();
        vm.getState().subscribe(state::set);
        vm.load();
        // The null check comes first because the predicate is only applied to a state that has
        // been emitted.
        assertTrue(AppRun.runUntil(() -> state.get() != null && until.test(state.get()), 30_000));
        vm.unload();
        return state;
    }

    /** A provider on one cloud server whose calls succeed unless a test overrides them. */
    private static class Provider extends APIProvider {
        @Override public Single<ResolvedISP> resolveCloudServer() { return Single.just(new ResolvedISP("Cloud", CLOUD)); }

        @Override public Single<ISPInfo> requestISPInfo(URI baseUri) {
            return Single.just(new ISPInfo("Cloud", CLOUD, CLOUD, null, null, null, null, null, null, null, null, null, null));
        }

        /**
         * Single.never neither succeeds nor fails, so the view model stays waiting at this step.
         */
        @Override public Single<LinkInfo> createLinkInfo(URI baseUri) { return Single.never(); }

        @Override public Single<LinkInfo> refreshLinkInfo(URI baseUri, String id) { return Single.never(); }

        @Override public Single<APIKeys> resolveApiKeys(URI baseUri, String id) { return Single.never(); }

        @Override public Single<AccountServices> requestAccountServices(URI baseUri, APIKeys apiKeys) { return Single.never(); }

        @Override public URI getUserLinkUri() { return CLOUD; }
    }
}
