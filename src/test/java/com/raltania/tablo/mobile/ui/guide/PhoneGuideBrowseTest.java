package com.raltania.tablo.mobile.ui.guide;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.compose.ui.platform.ComposeView;

import com.raltania.stubs.hosts.AppRun;
import com.raltania.stubs.hosts.CastStandIn;
import com.raltania.tablo.mobile.R;
import com.raltania.tablo.mobile.ui.PhoneScreen;
import com.raltania.tablo.mobile.ui.menu.MainMenuDrawer;
import com.raltania.tablo.mobile.ui.showgrid.ShowGridItemView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * M7, M13, M8: Prime Time opens; TV Shows, Movies and Sports show the recorder's shows; a tapped show
 * opens the Compose show details and Back returns to the grid; a show set to record is listed under Scheduled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastStandIn.Context.class, CastStandIn.Sessions.class})
public class PhoneGuideBrowseTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        // No makeTv call is made here, so the app runs with its phone screens.
        sHosts = AppRun.startHosts("127.0.0.95", 18898);
    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void eachGuideOptionShowsShows() throws Exception {
        Activity activity = PhoneScreen.openRecorder(sHosts);
        View screen = activity.getWindow().getDecorView();

        // Prime Time opens (the stand-in's guide has no prime-time airing, so its grid stays empty).
        PhoneScreen.chooseInDrawer(screen, "Prime Time");
        // With an empty grid there is nothing to wait on, so the app just runs for 3 s before
        // checking the drawer is still there.
        AppRun.runUntil(() -> false, 3_000);
        assertTrue(screen.findViewById(R.id.drawer) instanceof MainMenuDrawer);
        for (String option : new String[] {"TV Shows", "Movies", "Sports"}) {
            PhoneScreen.chooseInDrawer(screen, option);
            // Each option must show at least one show tile.
            PhoneScreen.await(screen, option, () -> AppRun.findView(screen, ShowGridItemView.class) != null, 60_000);
        }

        // M13: a show tapped in the guide opens its (Compose) details over the grid.
        PhoneScreen.chooseInDrawer(screen, "TV Shows");
        PhoneScreen.await(screen, "step 3", () -> AppRun.findText(screen, "Evening News") != null, 60_000);
        // The tile must be at least 150 dp tall; pixels are compared with 150 times the density,
        // so 450 px at density 3.
        assertTrue(AppRun.findView(screen, ShowGridItemView.class).getHeight() >= 150 * screen.getResources().getDisplayMetrics().density);
        // The request count before the tap limits the check below to requests made after it.
        int before = sHosts.recorder.getRequests().size();
        AppRun.click(AppRun.findView(screen, ShowGridItemView.class));
        PhoneScreen.await(screen, "step 4", () -> AppRun.findView(screen, ComposeView.class) != null, 30_000);
        PhoneScreen.await(screen, "show details", () -> PhoneScreen.composeTexts(AppRun.findView(screen, ComposeView.class)).contains("Evening News"), 30_000);
        // Opening the details must fetch series 12's episodes.
        assertTrue(sHosts.recorder.getRequests().subList(before, sHosts.recorder.getRequests().size()).contains("GET /views/guide/series/12/episodes"));

        // Back from the details shows the grid again.
        activity.onBackPressed();
        // The wait ends only when the details are gone and the grid is back.
        PhoneScreen.await(screen, "back to the grid", () -> AppRun.findView(screen, ComposeView.class) == null
                && AppRun.findView(screen, ShowGridItemView.class) != null, 30_000);

        // M8: a show set to record (here by another client) is listed under Scheduled.
        sHosts.recorder.setScheduleRule("/guide/series/12", "all");
        PhoneScreen.chooseInDrawer(screen, "Scheduled");
        PhoneScreen.await(screen, "scheduled", () -> AppRun.findText(screen, "Coming Soon") != null
                && AppRun.findView(screen, ShowGridItemView.class) != null, 60_000);
    }
}
