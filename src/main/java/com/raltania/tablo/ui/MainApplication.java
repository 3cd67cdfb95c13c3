package com.raltania.tablo.ui;

import android.app.Application;

import com.raltania.tablo.analytics.Analytics;
import com.raltania.tablo.model.config.AppConfig;
import com.raltania.tablo.model.preferences.GlobalPreferences;
import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.ui.injection.Injection;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.main.MainViewModel;
import com.raltania.tablo.viewmodel.tablomanagement.TabloManagerViewModel;

import javax.inject.Inject;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Base application: sets up preferences, errors, analytics and injection in a fixed order, with
 * hooks for the subclass between the steps, then loads the main view model.
 */
public abstract class MainApplication extends Application {

    @Inject
    MainViewModel mMainViewModel;

    @Inject
    TabloManager mTabloManager;

    @Inject
    TabloManagerViewModel mTabloManagerViewModel;

    /**
     * Held for the life of the process; the main view model is never unloaded.
     */
    private Disposable mMainViewModelLoad;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any other setup step, so nothing set up below is ready yet in this hook.
        onInitialise();

        GlobalPreferences.initialise(this);
        onGlobalPreferencesInitialised();

        UserException.initialise(this);

        Analytics.getInstance().initialise(this, analyticsKeyConfiguration());
        onInitialiseAnalytics(Analytics.getInstance());

        // Injection needs the application context, so it runs here rather than in a constructor.
        Injection.initialise(this);
        // The injected fields stay null until this call, so the getters return null if a subclass
        // calls them from the earlier hooks.
        Injection.get().inject(this);
        onInitialiseInjection();

        // Must follow inject, which sets mMainViewModel; the load starts only once the whole setup
        // has run.
        mMainViewModelLoad = mMainViewModel.load();
    }

    protected void onInitialise() {
    }

    protected void onGlobalPreferencesInitialised() {
    }

    protected void onInitialiseInjection() {
    }

    protected void onInitialiseAnalytics(Analytics analytics) {
    }

    protected TabloManager getTabloManager() {
        return mTabloManager;
    }

    protected TabloManagerViewModel getTabloManagerVM() {
        return mTabloManagerViewModel;
    }

    protected MainViewModel getMainVM() {
        return mMainViewModel;
    }

    /**
     * Debug builds always get the DEBUG key, whatever the variant. LIVE_TV and PREVIEW_CLIENT each
     * have their own key, and every other variant gets PRODUCTION.
     */
    private static Analytics.KeyConfiguration analyticsKeyConfiguration() {
        if (AppConfig.isDebug()) {
            return Analytics.KeyConfiguration.DEBUG;
        }
        TabloVariant variant = TabloVariant.currentVariant();
        if (variant == TabloVariant.LIVE_TV) {
            return Analytics.KeyConfiguration.LIVE_TV;
        }
        if (variant == TabloVariant.PREVIEW_CLIENT) {
            return Analytics.KeyConfiguration.BETA;
        }
        return Analytics.KeyConfiguration.PRODUCTION;
    }
}
