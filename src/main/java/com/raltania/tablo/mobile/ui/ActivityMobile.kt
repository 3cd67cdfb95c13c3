package com.raltania.tablo.mobile.ui

import com.bluelinelabs.conductor.Controller

/**
 * Main Activity that delegates to controllers
 */
class ActivityMobile : BaseMobileActivity() {
    /**
     * The root is only created when the router has none, so after a restore the saved hierarchy is
     * kept and this is not called.
     */
    override fun onCreateRootController(): Controller = MainController()
}
