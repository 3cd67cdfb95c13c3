/*
 * Checks that three layers of guide-subscription gating follow the recorder's guide state as it
 * changes. After selecting and opening the recorder through RecorderOnLoopback, the test walks a
 * table of states: it sets each one on the RecorderHost, waits until the app's account info
 * reports it, and then reads each gate. The account-info wait must come first, because first takes
 * whatever value is current, and reading before the app has the new state would check the previous
 * row.
 */
package com.raltania.tablo.ui;

import static com.raltania.tablo.ui.RecorderOnLoopback.await;
import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelFactory;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.menu.MenuVM;
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The guide-subscription gates of shared/JOBS.md section 5 against the stand-in's guide state:
 * S1 TabloAPI.isSubscribed, S2 TabloViewModel.hasGuideSubscription / isSchedulingAiringsEnabled
 * (active or trial), S3 the menu options that need a subscription (active, trial or grace).
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionGatesTest {

    private static RecorderOnLoopback sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = new RecorderOnLoopback("127.0.0.32", 18834);
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    /**
     * Returns true only if every option's enabled flag equals its expected value: options that
     * need no subscription must be enabled, and those that need one are enabled exactly when
     * subscribed is true. With subscribed false, a single enabled subscription option makes it
     * return false.
     */
    private static boolean menuMatches(MenuVM.State state, boolean subscribed) {
        for (MenuVM.OptionViewData option : state.getAllOptions()) {
            boolean expected = !option.getMenuOption().requiresSubscription() || subscribed;
            if (option.isEnabled() != expected) return false;
        }
        return true;
    }

    /**
     * Takes the first value emitted, whatever it is, still under the 30 s limit and with the
     * looper turning.
     */
    private static <T> T first(io.reactivex.rxjava3.core.Observable<T> source) {
        return await(source, v -> true);
    }

    @Test
    public void gatesOpenAndCloseWithGuideState() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        sHosts.select(app);
        TabloViewModel tabloVM = await(app.getTabloManagerVM().getActiveTabloViewModel(), Optional::isPresent).get();
        tabloVM.load();
        tabloVM.getOpenAction().executeNow();
        await(tabloVM.subscribeState(), TabloViewModel.State::isOpen);
        Tablo tablo = await(app.getTabloManager().getActiveTablo(), Optional::isPresent).get();
        // The menu view model is built through TabloViewModelFactory with the app's Tablo manager
        // and is loaded before its state is read.
        MenuVM menu = new TabloViewModelFactory(app, app.getTabloManager()).create(MenuVM.class);
        menu.load();

        // guide state, open for S1/S2, open for S3
        Object[][] cases = {
                {"expired", false, false},
                {"active", true, true},
                {"grace", false, true},
                {"pending", false, false},
                {"trial", true, true},
                {"unavailable", false, false},
                {"available", false, false},
                {"active", true, true},
        };
        // Each row holds the state name, the expected S1 and S2 result, and the expected S3
        // result; grace is the only row where they differ, being open for the menu but closed for
        // the API and view-model gates.
        for (Object[] c : cases) {
            String state = (String) c[0];
            boolean guide = (Boolean) c[1];
            boolean menuOpen = (Boolean) c[2];
            // Each row changes the guide subscription state the host serves; the last row repeats
            // active to check that the gates reopen after the closed states.
            sHosts.recorder.setSubscriptionState("guide", state);
            // the app has read the new subscription state; each gate's current value must follow it
            await(tablo.getAPI().getAccountInfo(), a -> a.getGuideSubscription().getState().getClass().getSimpleName().equalsIgnoreCase(state));
            assertEquals(state + " S1", guide, first(tablo.getAPI().isSubscribed()));
            assertEquals(state + " S2", guide, first(tabloVM.hasGuideSubscription()));
            assertEquals(state + " S2", guide, first(tabloVM.isSchedulingAiringsEnabled()));
            // The menu is awaited rather than taken with first, so a menu state emitted after the
            // account info still counts.
            await(state + " S3", menu.getState(), s -> menuMatches(s, menuOpen));
        }
    }
}
