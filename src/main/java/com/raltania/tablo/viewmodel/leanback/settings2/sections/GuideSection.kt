/*
 * Describes the guide settings section by handing a ViewData snapshot to the generic
 * SettingsSection base and supplying a localized title. ViewData bundles the guide-data update
 * action, the server guide state and summary strings for display.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections

import com.raltania.tablo.model.objects.server.GuideState
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UpdateGuideDataAction
import com.raltania.tablo.viewmodel.localization.Localizable
import com.raltania.tablo.viewmodel.localization.LocalizedString

class GuideSection(viewData: ViewData) : SettingsSection<GuideSection.ViewData>(viewData) {
    override fun getSectionTitle(): Localizable = LocalizedString("Guide")

    data class ViewData(
            val updateGuideDataAction: UpdateGuideDataAction,
            val guideState: GuideState,
            val locationSummary: LocalizedString,
            val channelSummary: LocalizedString,
            val locastViewData: LocastViewData?
    )

    /**
     * Grouped separately so that the nullable locastViewData field leaves out all three Locast
     * labels together.
     */
    data class LocastViewData(
            val configureLocastLabel: LocalizedString,
            val configureLocastStateLabel: LocalizedString,
            val configureLocastHelpMessage: LocalizedString
    )
}
