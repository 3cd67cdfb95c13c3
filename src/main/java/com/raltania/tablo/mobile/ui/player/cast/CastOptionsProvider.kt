/*
 * Supplies the Cast framework's configuration when it calls getCastOptions. The media notification
 * and the expanded controller both open PlayerActivity. Launch options carry an empty credentials
 * payload and have Android receiver compatibility turned off. Sessions target the default media
 * receiver app, and no extra session providers are added.
 */
package com.raltania.tablo.mobile.ui.player.cast

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.CredentialsData
import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.raltania.tablo.mobile.ui.player.PlayerActivity

class CastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions {
        val notificationOptions = NotificationOptions.Builder()
            .setTargetActivityClassName(PlayerActivity::class.java.name)
            .build()

        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(PlayerActivity::class.java.name)
            .build()

        // The builder is given no fields, so the credentials attached to the launch options carry
        // no values.
        val credentialsData = CredentialsData.Builder().build()
        val launchOptions = LaunchOptions.Builder()
            .setAndroidReceiverCompatible(false)
            .setCredentialsData(credentialsData)
            .build()

        return CastOptions.Builder()
            .setLaunchOptions(launchOptions)
            .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    /**
     * Returning null adds no session providers beyond the one for the receiver app set above.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
