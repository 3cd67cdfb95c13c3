package com.raltania.tablo.leanback.ui.setup.steps.storage.formatting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltania.tablo.leanback.ui.setup.steps.storage.SetupStorageStateFragment

/**
 * Shown during storage formatting while the drive is being formatted; it has no actions, the next state replaces it.
 */
class StorageFormatInProgressFragment : SetupStorageStateFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = StorageFormatInProgressView(inflater.context)
}
