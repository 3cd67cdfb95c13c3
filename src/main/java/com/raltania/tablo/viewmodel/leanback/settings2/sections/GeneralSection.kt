/*
 * Defines the General settings section, a SettingsSection typed to its own ViewData, which the
 * constructor passes straight to the superclass. The section titles itself with a LocalizedString
 * of General. ViewData is an immutable bundle that pairs the setting actions with current values,
 * display flags and, for the recording and live TV qualities, the lists of available choices.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections

import com.google.common.base.Optional
import com.raltania.tablo.model.objects.account.AccountInfo
import com.raltania.tablo.model.objects.server.RecordingQuality
import com.raltania.tablo.model.objects.server.SettingsInfo
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleAudioFormatAction
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleCommercialSkipAction
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleFastLiveTVStartupAction
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleLEDStateAction
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UpdateLiveTVQualityAction
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UpdateRecordingQualityAction
import com.raltania.tablo.viewmodel.localization.Localizable
import com.raltania.tablo.viewmodel.localization.LocalizedString
import java.net.URI

/**
 * The type argument ties the superclass to this section's nested ViewData, so only a
 * GeneralSection.ViewData can be handed in.
 */
class GeneralSection(viewData: ViewData) : SettingsSection<GeneralSection.ViewData>(viewData) {
    /**
     * Builds a new LocalizedString on every call, and the title key is fixed, never depending on
     * the view data.
     */
    override fun getSectionTitle(): Localizable = LocalizedString("General")

    /**
     * As a data class, equals and copy cover all fields, so changing one value such as ledState
     * gives an unequal instance. The current qualities and the fast startup state are Optional, so
     * they may be absent, and premiumServices may be null, while registrationUri is always
     * required.
     */
    data class ViewData(
        val toggleLEDStateAction: ToggleLEDStateAction,
        val ledState: SettingsInfo.LEDState,
        val updateRecordingQualityAction: UpdateRecordingQualityAction,
        val updateLiveTVQualityAction: UpdateLiveTVQualityAction,
        val toggleAudioFormatAction: ToggleAudioFormatAction,
        val shouldDisplayRecordingQuality: Boolean,
        val shouldDisplayLiveTVQuality: Boolean,
        val currentRecordingQuality: Optional<RecordingQuality>,
        val currentLiveTVQuality: Optional<RecordingQuality>,
        val availableRecordingQualities: List<RecordingQuality>,
        val availableLiveTVQualities: List<RecordingQuality>,
        val shouldDisplayFastLiveTVStartup: Boolean,
        val toggleFastLiveTVStartupAction: ToggleFastLiveTVStartupAction,
        val fastLiveTVStartupEnabled: Optional<Boolean>,
        val toggleCommercialSkipAction: ToggleCommercialSkipAction,
        val isCommercialSkipEnabled: Boolean,
        val shouldDisplayCommercialSkip: Boolean,
        val shouldDisplayAudioFormat: Boolean,
        val audioFormatIsAc3: Boolean,
        val premiumServices: AccountInfo.Subscription.PremiumServices?,
        val registrationUri: URI
    )
}
