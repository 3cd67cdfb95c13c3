/*
 * Turns account, storage, guide and firmware values into display text for the settings screens.
 * Most methods first reduce a raw value to a string with DisplayFormatter, Formatters or toString.
 * They then place that string as the argument of a string resource inside a LocalizedString. No
 * state is kept between calls.
 */
package com.raltania.tablo.viewmodel.formatters;

import com.raltania.common.Formatters;
import com.raltania.tablo.model.dates.DateUtil;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.viewmodel.R;
import com.raltania.tablo.viewmodel.localization.Localizable;
import com.raltania.tablo.viewmodel.localization.LocalizedString;

import java.util.Date;

public final class SettingsFormatter {

    // Account Settings

    public static Localizable formattedTrialSubscriptionDetails(Date trialEndDate) {
        // The remaining time is measured against the clock at the moment of the call. An end date
        // three days ahead gives about 259,200,000 ms for formattedDurationInDays. The text
        // therefore changes each time it is rebuilt.
        Date now = new Date();
        long intervalMillis = trialEndDate.getTime() - now.getTime();
        String intervalDescription = DisplayFormatter.formattedDurationInDays(intervalMillis);
        return new LocalizedString(R.string.settings_subscription_trial_details,
                intervalDescription);
    }

    /**
     * Describes the end of the cloud grace period, or a generic warning when no end date is known.
     */
    public static Localizable formattedCloudGracePeriodDetails(Date gracePeriodEndDate) {
        // A null end date is expected here and selects the dateless warning string instead of a
        // formatted date.
        if (gracePeriodEndDate != null) {
            String gracePeriodEndDateString = DisplayFormatter.formattedDate(gracePeriodEndDate);
            return new LocalizedString(R.string.settings_subscription_expired_grace_warning_date,
                    gracePeriodEndDateString);
        } else {
            return new LocalizedString(R.string.settings_subscription_expired_grace_warning_no_date);
        }
    }

    // Storage Settings

    public static String formattedTotalStorageCapacity(int sizeInMegabytes) {
        // Returns plain text with no resource around it, unlike the used and available variants
        // below.
        return Formatters.formattedMegabytes(sizeInMegabytes);
    }

    public static Localizable formattedUsedStorageCapacity(int sizeInMegabytes) {
        String sizeDescription = Formatters.formattedMegabytes(sizeInMegabytes);
        return new LocalizedString(R.string.settings_storage_used_capacity, sizeDescription);
    }

    public static Localizable formattedAvailableStorageCapacity(int sizeInMegabytes) {
        String sizeDescription = Formatters.formattedMegabytes(sizeInMegabytes);
        return new LocalizedString(R.string.settings_storage_available_capacity, sizeDescription);
    }

    // Guide Settings

    public static Localizable formattedLastGuideUpdateDetails(Date lastGuideUpdateDate) {
        // The elapsed time since the last update is measured through DateUtil and then formatted
        // as a duration.
        long sinceUpdateMillis = DateUtil.intervalSinceNow(lastGuideUpdateDate);
        String sinceUpdate = DisplayFormatter.formattedDurationMillis(sinceUpdateMillis);
        return new LocalizedString(R.string.settings_guide_last_update_details_value, sinceUpdate);
    }

    // Firmware Updates

    public static Localizable formattedAvailableFirmwareMessage(ServerVersion availableVersion) {
        return new LocalizedString(R.string.settings_about_firmware_out_of_date_message,
                availableVersion.toString());
    }

    /**
     * Both values are passed as strings, so revision 5 becomes the second argument "5" after the
     * version text.
     */
    public static Localizable formattedFirmwareVersion(ServerVersion version, int revision) {
        return new LocalizedString(R.string.settings_about_firmware_version_value,
                version.toString(), Integer.toString(revision));
    }
}
