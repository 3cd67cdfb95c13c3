/*
 * Trampoline activity run at launch. It chooses the leanback activity or the mobile activity for
 * this device, forwards the launch extras to it, records the chosen UI mode in analytics and then
 * closes itself.
 */
package com.raltania.tablo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.raltania.common.platform.Platform;
import com.raltania.common.platform.PlatformFeature;
import com.raltania.tablo.analytics.Analytics;
import com.raltania.tablo.leanback.ui.ActivityLeanback;
import com.raltania.tablo.mobile.ui.ActivityMobile;
import com.raltania.tablo.model.variants.TabloVariant;

public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        Intent activityIntent = createActivityIntentForCurrentPlatform();
        // Copies the launching intent's extras so the chosen activity sees the same launch data.
        activityIntent.putExtras(i);

        startActivity(activityIntent);
        // Must follow startActivity directly so the default transition is replaced by a fade.
        overridePendingTransition(
                R.anim.ui_animation_content_fade_in,
                R.anim.ui_animation_content_fade_out);

        // Finishing removes this activity from the back stack, so pressing Back on the chosen
        // screen does not return here.
        finish();
    }

    private Intent createActivityIntentForCurrentPlatform() {
        createLeanbackActivityIntent();

        Intent launchIntent;

        final boolean isLeanback = Platform.currentPlatform().supportsFeature(PlatformFeature.LEANBACK);
        final boolean isHDMI = TabloVariant.currentVariant().isHDMIProduct();
        // Leanback is chosen if either the platform feature or isHDMIProduct says so.
        if (isLeanback || isHDMI) {
            launchIntent = createLeanbackActivityIntent();
            Analytics.getInstance().trackTabloUiMode(
                    Analytics.UiMode.LEANBACK);
        } else {
            launchIntent = createMobileActivityIntent();
            Analytics.getInstance().trackTabloUiMode(
                    Analytics.UiMode.MOBILE);
        }

        return launchIntent;
    }

    private Intent createLeanbackActivityIntent() {
        return new Intent(getApplicationContext(), ActivityLeanback.class);
    }

    private Intent createMobileActivityIntent() {
        return new Intent(getApplicationContext(), ActivityMobile.class);
    }

}
