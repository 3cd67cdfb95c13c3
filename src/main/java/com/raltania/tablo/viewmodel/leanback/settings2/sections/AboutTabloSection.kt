/*
 * Puts a fourteen-property ViewData into a SettingsSection under a fixed title. ViewData mixes
 * display text, flags for offering and running an unpair, optional update details and the action
 * objects for uploading logs, checking for updates, clearing cached data and toggling data
 * collection. Being a data class, its equality includes those action objects, so two ViewData with
 * the same text but different action instances are unequal. JvmName renames only the getters seen
 * from Java; Kotlin code still uses the property names.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections

import com.raltania.tablo.model.objects.server.ServerUpdateInfo
import com.raltania.tablo.model.objects.server.SettingsInfo
import com.raltania.tablo.viewmodel.leanback.settings2.actions.CheckForAvailableSoftwareUpdateAction
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ClearCacheDataAction
import com.raltania.tablo.viewmodel.leanback.settings2.actions.ToggleDataCollectionAction
import com.raltania.tablo.viewmodel.leanback.settings2.actions.UploadDebugLogsAction
import com.raltania.tablo.viewmodel.localization.Localizable
import com.raltania.tablo.viewmodel.localization.LocalizedString

/**
 * Settings section describing the connected recorder. The Java getters keep the names the settings
 * screen reads.
 */
class AboutTabloSection(viewData: ViewData) : SettingsSection<AboutTabloSection.ViewData>(viewData) {
    /**
     * The title does not depend on the view data, so every instance shows the same heading.
     */
    override fun getSectionTitle(): Localizable = LocalizedString("About This Recorder")

    /**
     * softwareUpdateInfo is null when no update is available.
     */
    data class ViewData(
        @get:JvmName("getServerName") val tabloName: String,
        @get:JvmName("getServerHostAddress") val address: String,
        @get:JvmName("getServerVersion") val version: Localizable,
        @get:JvmName("getDeviceIDLabel") val deviceIdLabel: Localizable,
        @get:JvmName("getDeviceIDHint") val deviceIdHint: Localizable,
        @get:JvmName("getDeviceID") val deviceId: Localizable,
        val showUnpairOption: Boolean,
        val isUnpairing: Boolean,
        @get:JvmName("getUploadDebugLogsAction") val onUploadDebugLogs: UploadDebugLogsAction,
        @get:JvmName("getAvailableUpdateInfo") val softwareUpdateInfo: ServerUpdateInfo.AvailableReleaseInfo?,
        @get:JvmName("getCheckForAvailableUpdateAction") val onCheckForSoftwareUpdate: CheckForAvailableSoftwareUpdateAction,
        @get:JvmName("getClearCachedDataAction") val onClearCacheData: ClearCacheDataAction,
        val dataCollection: SettingsInfo.DataCollection,
        @get:JvmName("getToggleDataCollectionAction") val onToggleDataCollection: ToggleDataCollectionAction
    )
}
