/*
 * Announces changes to HDMI audio settings as system broadcasts. The typed overloads wrap a
 * surround sound passthrough or PCM volume mode value in the matching sealed subclass and pass it
 * to the general broadcast method. That method asks the subclass to build its intent and sends the
 * intent through the given context. Each subclass supplies its own action string and extra key,
 * and sends the lowercased enum constant name as the extra value.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.hdmi

import android.content.Context
import android.content.Intent
import com.raltania.tablo.viewmodel.common.player.PlayerPreferences
import java.util.Locale
import kotlin.jvm.JvmStatic
import timber.log.Timber

object HDMISettingsBroadcaster {

    @JvmStatic
    fun broadcast(context: Context, update: HDMISettingUpdatedBroadcast) {
        val intent = update.createIntent()
        Timber.d("broadcast() update = $update")
        context.sendBroadcast(intent)
    }

    /**
     * Callers can pass a preference value directly, and the overload picks the matching broadcast
     * type.
     */
    @JvmStatic
    fun broadcast(context: Context, value: PlayerPreferences.SurroundSoundPassthrough) {
        val update = HDMISettingUpdatedBroadcast.SurroundSoundPassthrough(value)
        broadcast(context, update)
    }

    @JvmStatic
    fun broadcast(context: Context, value: PlayerPreferences.PCMVolumeMode) {
        val update = HDMISettingUpdatedBroadcast.PCMVolumeMode(value)
        broadcast(context, update)
    }

    sealed class HDMISettingUpdatedBroadcast {

        abstract val broadcastAction: String
        abstract val extraKey: String
        abstract val extraValue: String

        /**
         * Builds an intent with no explicit target that carries one string extra.
         * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach apps in the stopped state.
         */
        fun createIntent(): Intent {
            return Intent().apply {
                action = broadcastAction
                putExtra(extraKey, extraValue)
                addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
            }
        }

        data class SurroundSoundPassthrough(val updatedValue: PlayerPreferences.SurroundSoundPassthrough) :
            HDMISettingUpdatedBroadcast() {

            override val broadcastAction: String
                get() = "com.raltania.tablo.action.SETTING_SURROUND_SOUND_PASSTHROUGH_UPDATED"

            override val extraKey: String
                get() = "com.raltania.tablo.extra.SETTING_SURROUND_SOUND_PASSTHROUGH"

            /**
             * Lowercases the enum constant's name using the default locale, so a constant named
             * AUTO would be sent as "auto".
             */
            override val extraValue: String
                get() = updatedValue.name.lowercase(Locale.getDefault())
        }

        data class PCMVolumeMode(val updatedValue: PlayerPreferences.PCMVolumeMode) :
            HDMISettingUpdatedBroadcast() {

            override val broadcastAction: String
                get() = "com.raltania.tablo.action.SETTING_PCM_VOLUME_MODE_UPDATED"

            override val extraKey: String
                get() = "com.raltania.tablo.extra.SETTING_PCM_VOLUME_MODE"

            override val extraValue: String
                get() = updatedValue.name.lowercase(Locale.getDefault())
        }
    }
}
