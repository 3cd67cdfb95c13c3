/*
 * Supplies two bindings derived from objects the component already holds: the Cast framework's
 * shared CastContext, obtained from the Application, and the AccountManager read from
 * TabloManager.
 */
package com.raltania.tablo.mobile.ui.injection.modules

import android.app.Application
import com.google.android.gms.cast.framework.CastContext
import com.raltania.tablo.model.accountlink.AccountManager
import com.raltania.tablo.model.pvr.TabloManager
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Singleton
@Module
object MobileModule {

    @JvmStatic
    @Provides
    fun provideCastContext(application: Application): CastContext {
        return CastContext.getSharedInstance(application)
    }

    @JvmStatic
    @Provides
    fun provideAccountManager(manager: TabloManager): AccountManager {
        return manager.accountManager
    }

}
