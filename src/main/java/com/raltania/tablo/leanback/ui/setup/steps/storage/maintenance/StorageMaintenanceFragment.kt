package com.raltania.tablo.leanback.ui.setup.steps.storage.maintenance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltania.tablo.leanback.ui.setup.steps.storage.SetupStorageStateFragment

/**
 * Shown during storage maintenance while the drive is being checked; it has no actions, the next state replaces it.
 */
class StorageMaintenanceFragment : SetupStorageStateFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = StorageFormatInProgressView(inflater.context)
}
