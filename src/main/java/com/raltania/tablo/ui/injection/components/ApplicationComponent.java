/*
 * Declares the single application-wide object graph assembled from ApplicationModule and
 * TabloModule; it fills the injected fields of MainApplication and MainActivity on request.
 */
package com.raltania.tablo.ui.injection.components;

import com.raltania.tablo.ui.MainApplication;
import com.raltania.tablo.ui.activity.MainActivity;
import com.raltania.tablo.ui.injection.modules.ApplicationModule;
import com.raltania.tablo.ui.injection.modules.TabloModule;

import dagger.BindsInstance;
import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {ApplicationModule.class, TabloModule.class})
public interface ApplicationComponent {
    void inject(MainApplication app);
    void inject(MainActivity activity);

    @Component.Builder
    interface Builder {
        /**
         * Supplies the MainApplication the whole graph is built around; build cannot succeed until
         * this has been called.
         */
        @BindsInstance
        Builder mainApplication(MainApplication application);
        ApplicationComponent build();
    }
}
