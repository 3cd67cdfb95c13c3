/*
 * Checks how ConfigureLocastVM turns Locast account info into screen states. Each view model is
 * built over a fake API whose info stream is the shared subject, so the value pushed just before
 * createViewModel is the first one load sees. Sign-in pushes a Ready for the given username into
 * that same subject. States are read by filtering the view model's state stream by type and
 * blocking until the first match arrives.
 */
package com.raltania.tablo.viewmodel.leanback.locast;

import static org.junit.Assert.assertEquals;


import com.raltania.tablo.model.objects.account.locast.LocastInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;

/** L33 rules: which Locast states the view model shows, and when it asks for a channel scan. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigureLocastRulesTest {

    /**
     * This subject is shared by every view model a test builds. A BehaviorSubject replays its
     * latest value to each new subscriber, so a second view model starts from whatever was pushed
     * last.
     */
    private final BehaviorSubject<LocastInfo> mInfo = BehaviorSubject.create();

    private ConfigureLocastVM createViewModel() {
        // The supplier handed to the API constructor returns Single.never(), so anything drawn
        // from it never emits or finishes.
        ConfigureLocastVM vm = new ConfigureLocastVM(new ConfigureLocastVM.API(() -> Single.never()) {
            @Override public Observable<LocastInfo> subscribeLocastInfo() { return mInfo; }
            @Override public Completable performLocastSignIn(ConfigureLocastVM.LocastCredentials credentials) {
                // The fake sign-in completes at once and never fails; the password is ignored.
                // Only the username reaches the Ready info it pushes.
                return Completable.fromRunnable(() -> mInfo.onNext(new LocastInfo(new LocastInfo.State.Ready(credentials.getUsername()))));
            }
            @Override public Completable performLocastSignOut() { return Completable.complete(); }
        });
        vm.load();
        return vm;
    }

    /**
     * This blocks until a state of the given type appears, and fails the test if none comes within
     * five seconds.
     */
    private static ConfigureLocastVM.State state(ConfigureLocastVM vm, Class<?> type) {
        return vm.getState().filter(type::isInstance).timeout(5, TimeUnit.SECONDS).blockingFirst();
    }

    @Test
    public void onlyASignInAfterLoginRequiredAsksForAChannelScan() {
        mInfo.onNext(new LocastInfo(new LocastInfo.State.Ready("old@example.com")));
        ConfigureLocastVM signedIn = createViewModel();
        // An account already signed in at load gives Ready with false, so no channel scan is
        // requested.
        assertEquals(new ConfigureLocastVM.State.Ready("old@example.com", false), state(signedIn, ConfigureLocastVM.State.Ready.class));

        mInfo.onNext(new LocastInfo(LocastInfo.State.LoginRequired.INSTANCE));
        ConfigureLocastVM vm = createViewModel();
        assertEquals(ConfigureLocastVM.State.LoginRequired.INSTANCE, state(vm, ConfigureLocastVM.State.LoginRequired.class));
        vm.getLoginAction().executeNow(new ConfigureLocastVM.LocastCredentials("new@example.com", "pw"));
        // This runs the tasks waiting on the main looper before the state is read.
        ShadowLooper.idleMainLooper();
        // Signing in from LoginRequired gives Ready with true: the new username plus a request for
        // a channel scan.
        assertEquals(new ConfigureLocastVM.State.Ready("new@example.com", true), state(vm, ConfigureLocastVM.State.Ready.class));
    }

    @Test
    public void anInvalidAccountSaysWhy() {
        mInfo.onNext(new LocastInfo(new LocastInfo.State.AccountInvalid("a@example.com", LocastInfo.AccountError.GUIDE_NOT_SUBSCRIBED)));
        // The GUIDE_NOT_SUBSCRIBED error reaches the screen as this sentence, with the account
        // name kept alongside it.
        assertEquals(new ConfigureLocastVM.State.AccountInvalid("a@example.com",
                "An active Tablo TV Guide Data Service subscription is required for Locast integration."), state(createViewModel(), ConfigureLocastVM.State.AccountInvalid.class));
    }
}
