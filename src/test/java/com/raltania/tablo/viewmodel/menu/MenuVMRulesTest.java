/*
 * Tests MenuVM against a FakeAPI that reads account and update info straight from a RecorderHost
 * object and keeps choices in GlobalPreferences. GlobalPreferences is initialised on the test
 * application before each test. state() builds a fresh view model, loads it, runs the main looper
 * until a state arrives, then returns the latest one. run() drives an action to its end in the
 * same way. Preference writes made between calls are what the next state() reads, so the order of
 * steps inside each test matters.
 */
package com.raltania.tablo.viewmodel.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.model.api.APIParser;
import com.raltania.tablo.model.objects.account.AccountInfo;
import com.raltania.tablo.model.objects.server.ServerUpdateInfo;
import com.raltania.tablo.model.preferences.GlobalPreferences;
import com.raltania.tablo.model.preferences.PreferencesStore;
import com.raltania.tablo.model.pvr.TabloType;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** MenuVM's rules: the startup option from the kept choice, HOME never kept, guide options need active, trial or grace. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MenuVMRulesTest {

    private static final String LAST_OPTION = GlobalPreferences.LAST_SELECTED_MENU_OPTION;
    private RecorderHost mRecorder;

    @Before
    public void setUp() throws Exception {
        GlobalPreferences.initialise(RuntimeEnvironment.getApplication());
        // Port 0 and no start(): FakeAPI calls the recorder's get directly, so no HTTP request is
        // ever made.
        mRecorder = new RecorderHost("127.0.0.56", 0);
    }

    @Test
    public void startupOptionIsTheKeptChoiceAndLiveTVWhenUnknown() {
        // Nothing has been kept yet, so the startup option falls back to LIVE_TV.
        assertEquals(MenuOption.LIVE_TV, state().getStartupOption().getMenuOption());
        GlobalPreferences.get().writeInt(LAST_OPTION, MenuOption.SPORTS.ordinal());
        assertEquals(MenuOption.SPORTS, state().getStartupOption().getMenuOption());
        // A kept ordinal of 99, which this test expects to match no option, also falls back to
        // LIVE_TV.
        GlobalPreferences.get().writeInt(LAST_OPTION, 99);
        assertEquals(MenuOption.LIVE_TV, state().getStartupOption().getMenuOption());
    }

    @Test
    public void selectingKeepsTheChoiceButNotHome() throws Exception {
        MenuVM vm = new MenuVM(new FakeAPI());
        run(vm.getSelectOptionAction().execute(MenuOption.MOVIES));
        assertEquals(MenuOption.MOVIES.ordinal(), GlobalPreferences.get().readInt(LAST_OPTION, -1));
        // Selecting HOME still completes, but the kept value stays MOVIES' ordinal.
        run(vm.getSelectOptionAction().execute(MenuOption.HOME));
        assertEquals(MenuOption.MOVIES.ordinal(), GlobalPreferences.get().readInt(LAST_OPTION, -1));
    }

    @Test
    public void guideOptionsNeedAnActiveTrialOrGraceSubscription() {
        List<MenuOption> guideOptions = List.of(MenuOption.PRIMETIME, MenuOption.TV_SHOWS, MenuOption.MOVIES, MenuOption.SPORTS);
        for (String subscription : new String[] {"active", "trial", "grace", "expired", "available"}) {
            mRecorder.setSubscriptionState("guide", subscription);
            // Only expired and available count as not subscribed, so active, trial and grace all
            // enable the guide options.
            boolean subscribed = !subscription.equals("expired") && !subscription.equals("available");
            MenuVM.State state = state();
            assertEquals("Box", state.getTabloName());
            for (MenuVM.OptionViewData option : state.getAllOptions()) {
                // Options outside guideOptions must stay enabled under every state. The assertion
                // message names the subscription state and the option, so a failure shows which
                // case broke.
                boolean enabled = subscribed || !guideOptions.contains(option.getMenuOption());
                assertEquals(subscription + " " + option.getMenuOption(), enabled, option.isEnabled());
            }
        }
    }

    private MenuVM.State state() {
        MenuVM vm = new MenuVM(new FakeAPI());
        TestObserver<MenuVM.State> states = vm.getState().test();
        vm.load();
        // This idles at most 100 times and stops as soon as one state has arrived. If none comes,
        // get(-1) below throws IndexOutOfBoundsException.
        for (int i = 0; i < 100 && states.values().isEmpty(); i++) shadowOf(Looper.getMainLooper()).idle();
        vm.unload();
        // The last value received is taken as the view model's current state.
        return states.values().get(states.values().size() - 1);
    }

    private static void run(Observable<?> action) throws InterruptedException {
        List<Object> ends = new ArrayList<>();
        // ends collects either the error or "done". Expecting exactly ["done"] fails both on an
        // error and on no end within about 250 turns of 20 ms each.
        action.subscribe(v -> {}, ends::add, () -> ends.add("done"));
        for (int i = 0; i < 250 && ends.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(List.of("done"), ends);
    }

    /** The open recorder's streams, read off an (unstarted) recorder stand-in. */
    private final class FakeAPI extends MenuVM.API {
        /**
         * The base constructor gets null; the streams overridden below are served without it.
         */
        FakeAPI() { super(null); }

        @Override public Observable<String> subscribeName() { return Observable.just("Box"); }

        @Override public Observable<TabloType> subscribeTabloType() { return Observable.just(TabloType.QUAD); }

        @Override public Observable<AccountInfo> subscribeAccountInfo() {
            // The subscription JSON is parsed on every call, so setSubscriptionState takes effect
            // at the next state().
            return Observable.just(APIParser.fromJson(mRecorder.get("/account/subscription"), AccountInfo.class));
        }

        @Override public Observable<ServerUpdateInfo> subscribeServerUpdateInfo() {
            JsonObject info = mRecorder.get("/server/update/info").getAsJsonObject();
            return Observable.just(APIParser.fromJson(info, ServerUpdateInfo.class));
        }

        /**
         * The function runs directly on the global store. A throw from apply becomes an error
         * stream instead of escaping.
         */
        @Override public <T> Observable<T> usingPreferences(Function<PreferencesStore, Observable<T>> function) {
            try {
                return function.apply(GlobalPreferences.get());
            } catch (Throwable e) {
                return Observable.error(e);
            }
        }

        /**
         * This never emits, so no open event reaches the view model during a test.
         */
        @Override public Observable<Object> didOpen() { return Observable.never(); }
    }
}
