/*
 * Declares how the app's shared objects are built: a TabloManager from the application context,
 * two view models that each take that manager, and a support server. All four methods are marked
 * Singleton, so a component using this module keeps one instance of each.
 */
package com.raltania.tablo.ui.injection.modules;

import android.content.Context;

import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.support.SupportServer;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module()
public abstract class TabloModule {
    @Provides
    @Singleton
    static TabloManager provideTabloManager(Context applicationContext) {
        // Only the Application context is accepted
        if (applicationContext != applicationContext.getApplicationContext()) {
            // The identity check rejects an Activity or any other wrapper context, because its
            // getApplicationContext returns a different object than itself.
            throw new IllegalArgumentException("Provided Context is not Application: " + applicationContext);
        }
        return new TabloManager(applicationContext);
    }

    @Provides
    @Singleton
    static TabloManagerViewModel provideTabloManagerVM(TabloManager tabloManager) {
        return new TabloManagerViewModel(tabloManager);
    }

    @Provides
    @Singleton
    static MainViewModel provideMainViewModel(TabloManager tabloManager) {
        return new MainViewModel(tabloManager);
    }

    @Provides
    @Singleton
    static SupportServer provideSupportServer(Context applicationContext) {
        return new SupportServer();
    }

}
