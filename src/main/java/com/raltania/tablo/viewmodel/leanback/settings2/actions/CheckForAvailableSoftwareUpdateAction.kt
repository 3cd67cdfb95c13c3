/*
 * Wraps the API provider's firmware update check in a lazily built, zero-argument view-model
 * action that yields the server's update info.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions

import com.raltania.tablo.model.objects.server.ServerUpdateInfo
import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM

class CheckForAvailableSoftwareUpdateAction(api: SettingsVM.APIProvider) : SettingsAction(api) {

    val action: VMAction0<ServerUpdateInfo> by lazy {
        VMAction0 { api.checkForAvailableFirmwareUpdate() }
    }
}
