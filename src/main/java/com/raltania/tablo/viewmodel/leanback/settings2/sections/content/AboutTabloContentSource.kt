/*
 * Publishes the Tablo-device side of the About settings screen by merging seven API streams (name,
 * address, firmware, device ID, type, update info, data collection) into one
 * AboutTabloSection.ViewData per combined emission. Actions from the view model ride along as
 * callbacks, so the view data carries both display values and handlers for log upload, update
 * checks, cache clearing and the data-collection toggle. Nothing is emitted until every stream has
 * produced a value.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.sections.content

import com.google.common.base.Optional
import com.raltania.tablo.model.VariantConfig
import com.raltania.tablo.model.pvr.TabloType
import com.raltania.tablo.model.variants.TabloVariant
import com.raltania.tablo.viewmodel.R
import com.raltania.tablo.viewmodel.formatters.SettingsFormatter
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM
import com.raltania.tablo.viewmodel.leanback.settings2.sections.AboutTabloSection
import com.raltania.tablo.viewmodel.localization.LocalizedString
import io.reactivex.rxjava3.core.Observable

object AboutTabloContentSource {

    @JvmStatic
    fun subscribeSection(viewModel: SettingsVM, api: SettingsVM.APIProvider): Observable<AboutTabloSection> {
        return subscribeViewData(viewModel, api)
                .map { AboutTabloSection(it) }
    }

    private fun subscribeViewData(viewModel: SettingsVM, api: SettingsVM.APIProvider): Observable<AboutTabloSection.ViewData> {
        val tabloName = api.subscribeTabloName()

        // HDMI products report the server's local address; other variants use the host part of the
        // resolved base URL.
        val address = if (TabloVariant.currentVariant().isHDMIProduct())
                api.subscribeServerInfo().map { it.localAddress }
            else
                api.subscribeResolvedTabloInfo().map { it.baseUrl.host }


        // Version and build are paired so that a change to either one reformats the firmware
        // string through SettingsFormatter.
        val firmwareVersion = Observable
                .combineLatest(api.subscribeServerVersion(), api.subscribeServerFirmwareBuild(),
                               { version, build -> SettingsFormatter.formattedFirmwareVersion(version, build) })


        val deviceId = api.subscribeDeviceID()
                .map { LocalizedString(it) }

        val tabloType = api.subscribeTabloType()

        // The available update may be null and RxJava 3 does not allow null items, so it travels
        // as an Optional and is unwrapped with orNull below.
        val updateStatus = api.subscribeServerUpdateInfo()
                .map { Optional.fromNullable(it.availableUpdate) }

        val dataCollection = api.subscribeDataCollection()

        // Unpair visibility is read from VariantConfig inside the combiner rather than from a
        // stream, so it is only re-read when one of the seven sources emits; isUnpairing is always
        // false here.
        return Observable
                .combineLatest(tabloName, address, firmwareVersion, deviceId, tabloType, updateStatus, dataCollection,
                               { tabloName, address, firmwareVersion, deviceId, tabloType, updateStatus, dataCollection ->
                                   AboutTabloSection.ViewData(
                                         tabloName = tabloName,
                                         address = address,
                                         version = firmwareVersion,
                                         deviceIdLabel = createDeviceIdLabel(tabloType),
                                         deviceIdHint = createDeviceIdHint(tabloType),
                                         deviceId = deviceId,
                                         showUnpairOption = VariantConfig.getActivationBehaviour().isDisconnectAllowed(),
                                         isUnpairing = false,
                                         onUploadDebugLogs = viewModel.uploadDebugLogsAction,
                                         softwareUpdateInfo = updateStatus.orNull(),
                                         onCheckForSoftwareUpdate = viewModel.checkForAvailableSoftwareUpdateAction,
                                         onClearCacheData = viewModel.clearCacheDataAction,
                                         dataCollection = dataCollection,
                                         onToggleDataCollection = viewModel.toggleDataCollectionAction)
                               })
    }

    /**
     * Returns the legacy label string for every TabloType.
     */
    private fun createDeviceIdLabel(tabloType: TabloType): LocalizedString =
            LocalizedString(R.string.settings_about_tablo_device_id_label_legacy)


    /**
     * Returns the legacy help string for every TabloType.
     */
    private fun createDeviceIdHint(tabloType: TabloType): LocalizedString =
            LocalizedString(R.string.settings_about_tablo_device_id_help_legacy)

}
