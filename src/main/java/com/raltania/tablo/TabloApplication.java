/*
 * Sets up the application: the constructor records the build's version code, version name and
 * debug flag in AppConfig. onInitialise then starts the platform and, if AppConfig allows it,
 * Stetho. It plants a Timber logging forest and logs a startup banner. The other overridden hooks
 * remove one stored global preference and wire the injection containers and view-model providers
 * with the tablo manager and view models from the base class. They also tag analytics with the
 * current variant's name.
 */
package com.raltania.tablo;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.facebook.stetho.Stetho;
import com.google.common.collect.Lists;
import com.raltania.common.log.AlarmLogTree;
import com.raltania.common.log.FileLogTree;
import com.raltania.common.log.LogcatTree;
import com.raltania.common.platform.Platform;
import com.raltania.tablo.analytics.Analytics;
import com.raltania.tablo.injection.ApplicationInjection;
import com.raltania.tablo.leanback.ui.common.keycombo.KeyComboDetector;
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviders;
import com.raltania.tablo.leanback.ui.injection.LeanbackInjection;
import com.raltania.tablo.log.LogInitialisationException;
import com.raltania.tablo.mobile.ui.injection.MobileInjection;
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProvider;
import com.raltania.tablo.model.VariantConfig;
import com.raltania.tablo.model.config.AppConfig;
import com.raltania.tablo.model.preferences.GlobalPreferences;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.ui.MainApplication;
import com.raltania.tablo.viewmodel.support.SupportServer;

import java.io.File;
import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public final class TabloApplication extends MainApplication {
    private static final String TAG = "TabloApplication";

    private static final String LOG_FILE_NAME = "client.log";
    private static final String ALARM_LOG_FILE_NAME = "client.log.alarm";

    public TabloApplication() {
        // Version code, version name and debug flag of this build.
        AppConfig.initialise(80002276, "2.2.2_81059d3e6",
                false);
    }

    @Override
    protected void onInitialise() {
        Platform.initialise(this);
        if (AppConfig.versionUsesStetho()) {
            initialiseStetho();
        }
        // Trees must be planted before printStartupHeader, because Timber discards messages while
        // no tree is planted, so the banner would be lost.
        initialiseTimber();
        printStartupHeader();
    }

    private void printStartupHeader() {
        Timber.d("---------------------------------------------");
        Timber.d("\t Tablo v" + AppConfig.getVersionName() +
                " (" + AppConfig.getVersionCode() + ")");
        Timber.d("\t Variant: " + VariantConfig.currentVariant().getFriendlyName());
        Timber.d("---------------------------------------------");
    }

    @Override
    protected void onGlobalPreferencesInitialised() {
        // Deletes a stored preference by its full key string, so no stale value for that key
        // remains.
        GlobalPreferences.get().removePreference(
                "com.raltania.tablo.model.preferences.GlobalPreferences.HDMI_ANDROID_SETTINGS_ENABLED");
    }

    @Override
    protected void onInitialiseInjection() {
        // Every container gets the same objects from the base-class getters. Only Leanback also
        // receives a new KeyComboDetector and SupportServer.
        LeanbackInjection.initialise(getTabloManager(),
                getTabloManagerVM(), getMainVM(), new KeyComboDetector(), new SupportServer());

        MobileInjection.initialise(getTabloManager(), getTabloManagerVM(), getMainVM(), this);
        ApplicationInjection.initialise(getTabloManager(), getTabloManagerVM());

        TabloViewModelProviders.initialise(this, getTabloManager());
        TabloVMProvider.initialise(this, getTabloManager());
    }

    @Override
    protected void onInitialiseAnalytics(Analytics analytics) {
        analytics.trackTabloAppVariant(TabloVariant.currentVariant().getFriendlyName());
    }

    private void initialiseStetho() {
        Stetho.initializeWithDefaults(this);
    }

    /**
     * Returns the file tree, then the alarm tree, then the logcat tree when AppConfig enables it.
     * An IOException from building either file tree propagates to initialiseTimber.
     */
    private List<Timber.Tree> createLogForest() throws IOException {
        List<Timber.Tree> forest = Lists.newArrayList();
        forest.add(createFileLogTree(this, LOG_FILE_NAME));
        forest.add(createAlarmLogTree(this, ALARM_LOG_FILE_NAME));
        if (AppConfig.versionLogsToLogcat()) {
            forest.add(createLogcatTree());
        }
        return forest;
    }

    private static Timber.Tree createFileLogTree(Context context, String fileName) throws IOException {
        // Both log files sit side by side in the app's private data directory, for example
        // client.log and client.log.alarm in the same folder.
        File rootDir = ContextCompat.getDataDir(context).getAbsoluteFile();
        final File file = new File(rootDir, fileName);
        return new FileLogTree(file);
    }

    private static Timber.Tree createAlarmLogTree(Context context, String fileName) throws IOException {
        File rootDir = ContextCompat.getDataDir(context).getAbsoluteFile();
        final File file = new File(rootDir, fileName);
        return new AlarmLogTree(file);
    }

    private static Timber.Tree createLogcatTree() {
        return new LogcatTree();
    }

    /**
     * The whole forest is built before any tree is planted, so a failure in createLogForest leaves
     * no tree planted. Any exception is wrapped in LogInitialisationException, which stops
     * initialisation instead of continuing without logs.
     */
    private void initialiseTimber() {
        try {
            List<Timber.Tree> forest = createLogForest();
            for (Timber.Tree tree : forest) {
                Timber.plant(tree);
            }
        } catch (Exception e) {
            throw new LogInitialisationException("Failed to initialise Timber", e);
        }
    }
}
