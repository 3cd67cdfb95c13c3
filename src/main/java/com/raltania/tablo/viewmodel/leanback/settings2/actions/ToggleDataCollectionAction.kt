/*
 * Exposes the API provider's data collection toggle as a lazily built, zero-argument action made
 * through createFromCompletable, so it yields no value.
 */
package com.raltania.tablo.viewmodel.leanback.settings2.actions

import com.raltania.tablo.viewmodel.action.VMAction0
import com.raltania.tablo.viewmodel.leanback.settings2.SettingsVM

class ToggleDataCollectionAction(api: SettingsVM.APIProvider) : SettingsAction(api) {

    val action: VMAction0<Unit> by lazy {
        VMAction0.createFromCompletable { api.toggleDataCollection() }
    }
}
