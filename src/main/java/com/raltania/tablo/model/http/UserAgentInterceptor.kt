/*
 * Sets the User-Agent header on each request passing through the OkHttp chain. The value is
 * rebuilt for every request from the platform features, the app variant, the version name and the
 * Android release.
 */
package com.raltania.tablo.model.http

import android.os.Build
import com.raltania.common.platform.Platform
import com.raltania.common.platform.PlatformFeature
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.model.variants.TabloVariant
import okhttp3.Interceptor
import okhttp3.Response

class UserAgentInterceptor  : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any User-Agent already on the request instead of adding a second one.
        val newRequest = chain.request().newBuilder()
                .header("User-Agent", generateUserAgent())
                .build()

        return chain.proceed(newRequest)
    }

    private fun generateUserAgent(): String {
        val platform = Platform.currentPlatform()
        val isLeanback = platform.supportsFeature(PlatformFeature.LEANBACK)
        val isAmazon = platform.isAmazonDevice()

        val appName = "Tablo"
        val version = "${appName}/${AppConfig.getVersionName()}"
        val type: String = if (isLeanback) {
            "Leanback"
        } else {
            "Mobile"
        }

        // Only the two HDMI client variants get their own label. Every other variant is reported
        // as "Normal".
        val tabloType = when (TabloVariant.currentVariant()) {
            TabloVariant.HDMI_CLIENT -> {
                "HDMI"
            }
            TabloVariant.ALTICAST_HDMI_CLIENT -> {
                "HDMI ATSC3"
            }
            else -> {
                "Normal"
            }
        }

        // Amazon devices are labelled FireTV OS, all others Android OS, both followed by
        // Build.VERSION.RELEASE.
        val os: String = if (isAmazon) {
            "FireTV OS ${Build.VERSION.RELEASE}"
        } else {
            "Android OS ${Build.VERSION.RELEASE}"
        }

        // For example, a leanback Amazon device on the HDMI variant gives "Tablo/<version name>
        // (Leanback; HDMI; FireTV OS <release>)".
        return "$version ($type; $tabloType; $os)"
    }
}
