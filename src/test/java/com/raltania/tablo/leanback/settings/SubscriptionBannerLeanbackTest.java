package com.raltania.tablo.leanback.settings;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.common.base.Optional;
import com.raltania.stubs.hosts.AppRun;
import com.raltania.tablo.leanback.ui.ActivityLeanback;
import com.raltania.tablo.leanback.ui.common.banner.Banner;
import com.raltania.tablo.leanback.ui.common.banner.TabloBanners;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.TabloViewModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * L35: the recorder's cloud-DVR subscription going into grace reaches TabloViewModel's cloud-DVR
 * info with its end date, and the grace banner built from it shows over the screen. (Nothing in
 * this build raises that banner by itself; the PREVIEW banner is for the PREVIEW_CLIENT variant only.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppRun.TV)
public class SubscriptionBannerLeanbackTest {

    private static AppRun sHosts;

    @BeforeClass
    public static void startHosts() throws Exception {
        sHosts = TvSettingsScreen.startHosts(7);

    }

    @AfterClass
    public static void stopHosts() {
        sHosts.stop();
    }

    @Test
    public void graceOnTheRecorderGivesTheGraceBanner() throws Exception {
        FragmentActivity activity = TvSettingsScreen.openSettings(sHosts);
        View screen = activity.getWindow().getDecorView();
        Field field = ActivityLeanback.class.getDeclaredField("mTabloManagerVM");
        field.setAccessible(true);
        TabloViewModel tablo = ((TabloManagerViewModel) field.get(activity)).getActiveTabloViewModel()
                .filter(Optional::isPresent).map(Optional::get).timeout(10, TimeUnit.SECONDS).blockingFirst();

        sHosts.recorder.setSubscriptionState("cloud_dvr", "grace");
        TabloViewModel.CloudDVRViewData[] info = new TabloViewModel.CloudDVRViewData[1];
        tablo.subscribeCloudDVRServiceInfo().filter(TabloViewModel.CloudDVRViewData::isGracePeriod)
                .timeout(20, TimeUnit.SECONDS).subscribe(data -> info[0] = data, error -> { });
        assertTrue(AppRun.runUntil(() -> info[0] != null, 20_000));
        assertTrue(info[0].getGraceExpiryDate().isPresent());

        Banner.show(activity, TabloBanners.createCloudDVRGraceWarning(activity, info[0].getGraceExpiryDate().get()));
        String dated = "Your subscription has expired. Guide data ends on " + DisplayFormatter.formattedDate(info[0].getGraceExpiryDate().get()) + ".";
        boolean shown = AppRun.runUntil(() -> AppRun.findText(screen, "Cloud DVR Subscription Expired") != null
                && AppRun.visibleText(screen).contains(dated), 30_000);
        assertTrue(AppRun.visibleText(screen).toString(), shown);
    }
}
