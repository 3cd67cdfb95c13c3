/*
 * Holds one process-wide Dagger MobileComponent built from four objects created elsewhere.
 * initialise must run once before any get call. A second initialise throws, and so does get before
 * initialise. The component is built in the constructor and never replaced.
 */
package com.raltania.tablo.mobile.ui.injection

import android.app.Application
import com.raltania.tablo.mobile.ui.injection.components.DaggerMobileComponent
import com.raltania.tablo.mobile.ui.injection.components.MobileComponent
import com.raltania.tablo.model.pvr.TabloManager
import com.raltania.tablo.viewmodel.main.MainViewModel
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel

/**
 * The constructor is private, so instances come only from initialise.
 */
class MobileInjection private constructor(manager: TabloManager,
                                          managerVM: TabloManagerViewModel,
                                          mainVM: MainViewModel,
                                          application: Application
) {
    private val component: MobileComponent

    init {
        component = DaggerMobileComponent.builder()
                .tabloManager(manager)
                .tabloManagerViewModel(managerVM)
                .mainViewModel(mainVM)
                .application(application)
                .build()
    }

    companion object {
        private var instance: MobileInjection? = null

        @JvmStatic
        fun initialise(manager: TabloManager,
                       managerVM: TabloManagerViewModel,
                       mainVM: MainViewModel,
                       application: Application) {
            // A repeat call throws instead of rebuilding, so every injected object keeps sharing
            // one graph.
            if (instance != null) throw IllegalStateException("Already initialised")

            instance = MobileInjection(manager, managerVM, mainVM, application)
        }

        @JvmStatic
        fun get(): MobileComponent {
            // A null instance means initialise has not run, so callers get an exception instead of
            // a null component.
            return instance?.component ?: throw IllegalStateException("Not initialised")
        }
    }
}
