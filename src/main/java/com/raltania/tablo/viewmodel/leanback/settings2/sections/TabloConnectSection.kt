/*
 * Describes the Tablo Connect settings section with a localized title and a ViewData that carries
 * pairing status, the current remote playback bitrate, the bitrate choices and the action that
 * changes the bitrate. The companion object holds the shared list of choices.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections

import com.raltania.tablo.viewmodel.leanback.settings2.actions.UpdateRemotePlaybackBitrateAction
import com.raltania.tablo.viewmodel.localization.Localizable
import com.raltania.tablo.viewmodel.localization.LocalizedString

class TabloConnectSection(viewData: ViewData) : SettingsSection<TabloConnectSection.ViewData>(viewData) {
    override fun getSectionTitle(): Localizable = LocalizedString("Tablo Connect")

    data class ViewData(
        val isPaired: Boolean,
        val updateRemotePlaybackBitrateAction: UpdateRemotePlaybackBitrateAction,
        val remotePlaybackBitrate: Int,
        val availableBitrates: List<Int>
    )

    companion object {
        // @JvmStatic exposes this value to Java callers as a static getter.
        @JvmStatic
        val FULL_QUALITY_BITRATE = 100_000

        // Sorted from highest to lowest, so index 0 always holds FULL_QUALITY_BITRATE and the last
        // entry, 500, is the lowest.
        @JvmStatic
        val availableBitrates: List<Int> = listOf(FULL_QUALITY_BITRATE,
                    5_000, 4_000, 3_000, 2_000, 1_500, 1_000, 750, 500)
    }
}
