/*
 * Unit-checks the grace-warning banner factory with no hosts, on a plain Application. With a fixed
 * expiry it checks the title, the dated detail and the 10 s duration; with a null expiry it checks
 * the undated detail.
 */
package com.raltania.tablo.leanback.settings;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.raltania.tablo.leanback.ui.common.banner.BannerLayout;
import com.raltania.tablo.leanback.ui.common.banner.TabloBanners;
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

/** L35: the grace banner names the day the guide data ends when the recorder gives one, else says soon; it stays 10 s. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubscriptionBannerRulesTest {

    @Test
    public void graceBannerWithAndWithoutTheExpiryDate() {
        Application context = RuntimeEnvironment.getApplication();
        // Any fixed instant serves, because the expected text is formatted from this same Date and
        // no formatted date is hard-coded.
        Date expiry = new Date(1_800_000_000_000L);

        BannerLayout.BannerInfo dated = TabloBanners.createCloudDVRGraceWarning(context, expiry);
        assertEquals("Cloud DVR Subscription Expired", dated.getTitle());
        assertEquals("Your subscription has expired. Guide data ends on " + DisplayFormatter.formattedDate(expiry) + ".", dated.getDetail());
        // getDurationMs is in milliseconds, so 10_000 is ten seconds.
        assertEquals(10_000L, dated.getDurationMs());

        // A null expiry selects the will end soon wording instead of a date.
        BannerLayout.BannerInfo undated = TabloBanners.createCloudDVRGraceWarning(context, null);
        assertEquals("Your subscription has expired. Guide data will end soon.", undated.getDetail());
    }
}
