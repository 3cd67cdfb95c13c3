/*
 * Declares the application-scoped Dagger component over TabloApplicationModule. Its Builder binds
 * a TabloManager and a TabloManagerViewModel instance into the graph before build.
 */
package com.raltania.tablo.injection.components;

import com.raltania.tablo.injection.modules.TabloApplicationModule;
import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import dagger.BindsInstance;
import dagger.Component;

import javax.inject.Singleton;

/**
 * Root dependency injection component for the application scope
 *
 */
@Singleton
@Component(modules = {TabloApplicationModule.class})
public interface TabloApplicationComponent {
    interface Builder {
        @BindsInstance
        Builder tabloManager(TabloManager tabloManager);

        @BindsInstance
        Builder tabloManagerViewModel(TabloManagerViewModel tabloManagerViewModel);

        TabloApplicationComponent build();
    }

}
