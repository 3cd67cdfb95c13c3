/*
 * Runs one recorder connection through being lost twice. The first time, the recorder host is
 * stopped, and a new host on the same address lets Try Again reopen it. The second time, the error
 * screen's Disconnect deselects the recorder and returns to the recorder manager. Before the
 * second loss the test waits for the view model's open action to finish.
 */
package com.raltania.tablo.leanback.tablo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.leanback.TvScreens;
import com.raltania.tablo.leanback.ui.common.ErrorFragment;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.menu.MenuFragmentLeanback;
import com.raltania.tablo.leanback.ui.tablo.TabloFragmentLeanback;
import com.raltania.tablo.leanback.ui.tablomanagement.TabloManagerFragmentLeanback;
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * L6 error from the start: the open recorder goes away and the container shows the error screen;
 * with the recorder back, Try Again opens it again; lost again, Disconnect deselects it and the
 * app goes back to finding recorders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class RecorderLostRetryAndDisconnectTest {

    /**
     * Both the first host and the replacement share this address, so Try Again finds the recorder
     * where it was.
     */
    private static final String IP = "127.0.0.47";
    private static AppRun sHosts;
    /**
     * Static so stopHosts can stop the replacement; it stays null if the test fails before
     * creating one.
     */
    private static RecorderHost sRecorderAgain;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = AppRun.startHosts(IP, 18838);
        AppRun.makeTv();
    }

    @AfterClass
    public static void stopHosts() {
        if (sRecorderAgain != null) sRecorderAgain.stop();
        sHosts.stop();
    }

    @Test
    public void errorRetryOpensAgainAndDisconnectDeselects() throws Exception {
        FragmentActivity activity = (FragmentActivity) AppRun.launch();
        FragmentManager fragments = activity.getSupportFragmentManager();
        View screen = activity.getWindow().getDecorView();
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(fragments, MenuFragmentLeanback.class) != null, 60_000));

        // Stopping only the recorder makes the open screen lose its connection. The error screen
        // must then offer both Try Again and Disconnect.
        sHosts.recorder.stop();
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(fragments, ErrorFragment.class) != null
                && AppRun.findText(screen, "Cannot connect to your recorder.") != null
                && AppRun.findText(screen, "Try Again") != null && AppRun.findText(screen, "Disconnect") != null, 90_000));
        // The replacement host is started before Try Again is pressed, so the retry finds a live
        // recorder.
        sRecorderAgain = new RecorderHost(IP, 8887).start();
        AppRun.click(AppRun.findText(screen, "Try Again"));
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(fragments, MenuFragmentLeanback.class) != null, 60_000));
        // Lost again once Try Again's open has finished (it goes on past the menu, checking the recorder's addresses).
        TabloViewModel tablo = TabloViewModelProviders.of(TvScreens.shown(fragments, TabloFragmentLeanback.class)).get(TabloViewModel.class);
        // blockingFirst reads the action's current executing flag on each poll. The recorder is
        // stopped only after that flag turns false.
        assertTrue(AppRun.runUntil(() -> !tablo.getOpenAction().isExecuting().blockingFirst(), 60_000));

        // Once the second loss shows Disconnect, clicking it must bring back the recorder manager
        // with no recorder fragment left.
        sRecorderAgain.stop();
        assertTrue(AppRun.runUntil(() -> AppRun.findText(screen, "Disconnect") != null, 90_000));
        AppRun.click(AppRun.findText(screen, "Disconnect"));
        assertTrue(AppRun.runUntil(() -> TvScreens.shown(fragments, TabloManagerFragmentLeanback.class) != null, 60_000));
        assertNull(TvScreens.shown(fragments, TabloFragmentLeanback.class));
    }
}
