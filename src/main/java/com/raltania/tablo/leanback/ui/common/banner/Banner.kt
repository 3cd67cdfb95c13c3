/*
 * Forwards a banner to the hosting activity's banner layout and holds three duration constants in
 * milliseconds.
 */
package com.raltania.tablo.leanback.ui.common.banner

import android.content.Context

import com.raltania.tablo.leanback.ui.ActivityLeanback

object Banner {

    @JvmStatic
    fun show(context: Context, banner: BannerLayout.BannerInfo) {
        // Any other context, including a wrapper around the activity, throws
        // IllegalArgumentException.
        if (context is ActivityLeanback) {
            context.bannerLayout.show(banner)
        } else {
            throw IllegalArgumentException("Context must be ActivityLeanback")
        }
    }

    const val DURATION_LONG = 10_000L
    const val DURATION_MEDIUM = 3500L
    const val DURATION_SHORT = 2000L
}
