/*
 * Builds ready-made BannerInfo values for two fixed notices, each holding a title, a message and a
 * millisecond value. One message is chosen from string resources depending on whether an expiry
 * date is given. The other is inline text with HTML markup.
 */
package com.raltania.tablo.leanback.ui.common.banner

import android.content.Context
import android.text.format.DateUtils
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.common.banner.BannerLayout.BannerInfo
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import java.util.Date

object TabloBanners {
    /**
     * With a date, its formatted form fills the dated resource string. With null, the no-date
     * string is used. The last argument is 10 × 1,000 = 10,000 ms.
     */
    @JvmStatic
    fun createCloudDVRGraceWarning(context: Context, expiryDate: Date? = null): BannerInfo {
        // Build the warning text, naming the expiry date when it is known
        val expiryWarning: String = expiryDate?.let {
            context.getString(
                R.string.settings_subscription_expired_grace_warning_date,
                DisplayFormatter.formattedDate(it)
            )
        } ?: context.getString(R.string.settings_subscription_expired_grace_warning_no_date)

        // Create a banner-info object to display with the message
        return BannerInfo(
            "Cloud DVR Subscription Expired",
            expiryWarning,
            10 * DateUtils.SECOND_IN_MILLIS
        )
    }

    @JvmStatic
    fun createUpgradeTabloPREVIEWWarning(context: Context): BannerInfo {
        // Title and message are hard-coded rather than read from resources. The message uses br
        // and strong tags, and its millisecond value is 60 × 1,000 = 60,000, six times the grace
        // warning's.
        return BannerInfo(
            "Tablo PREVIEW Public Beta Ending",
            "In order to continue to access your Tablo on this platform and enjoy the latest updates, please <br/>" +
                "<strong>uninstall 'Tablo PREVIEW'</strong> then <strong>install</strong> the app called <strong>'Tablo'</strong>." +
                "<br/><br/>For more information visit <strong>dvr-vendor.example/preview</strong>",
            60 * DateUtils.SECOND_IN_MILLIS
        )
    }
}
