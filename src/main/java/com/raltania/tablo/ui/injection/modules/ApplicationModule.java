/*
 * Makes the MainApplication available wherever a Context is requested by returning the application
 * object itself, scoped as a singleton.
 */
package com.raltania.tablo.ui.injection.modules;

import android.content.Context;

import com.raltania.tablo.ui.MainApplication;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(subcomponents = {})
public abstract class ApplicationModule {
    @Provides
    @Singleton
    static Context provideApplicationContext(MainApplication application) {
        return application;
    }
}
