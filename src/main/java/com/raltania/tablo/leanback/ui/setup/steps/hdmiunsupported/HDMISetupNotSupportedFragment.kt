/*
 * Shows the setup step that tells the user the HDMI model is unsupported. The view is built in
 * code, then onViewCreated shows the HDMI device image and makes the button go back.
 */
package com.raltania.tablo.leanback.ui.setup.steps.hdmiunsupported

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltania.tablo.leanback.ui.common.ReactiveLeanbackFragment
import com.raltania.tablo.model.pvr.TabloType
import com.raltania.tablo.ui.tablo.TabloDeviceImage

class HDMISetupNotSupportedFragment : ReactiveLeanbackFragment() {
    private lateinit var mainView: HDMISetupUnsupportedView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The lateinit field is assigned here, before onViewCreated reads it.
        mainView = HDMISetupUnsupportedView(inflater.context)
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainView.setDeviceImage(TabloDeviceImage.imageResourceForTablo(TabloType.HDMI))
        // If the fragment is detached, activity is null and the press does nothing.
        mainView.setButtonClickListener { activity?.onBackPressed() }
    }
}
