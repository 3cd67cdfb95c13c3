package com.raltania.tablo.leanback.ui.player

import android.os.Bundle

import com.raltania.tablo.leanback.ui.common.LeanbackFragment
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel

import javax.inject.Inject

/**
 * Base of the playback fragments: injected before super.onCreate, so [tabloManagerVM] is set for
 * the subclasses.
 */
open class BasicPlaybackFragment : LeanbackFragment() {

    @Inject
    lateinit var tabloManagerVM: TabloManagerViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        LeanbackInjection.get().inject(this)
        super.onCreate(savedInstanceState)
    }
}
