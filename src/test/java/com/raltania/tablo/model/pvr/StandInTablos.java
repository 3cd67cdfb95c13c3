/*
 * Builds a live Tablo for a recorder host by the same route the app uses. Static discovery and
 * resolution know only the host's address, and TabloManager then activates and loads the Tablo.
 */
package com.raltania.tablo.model.pvr;

import android.app.Application;

import com.raltania.common.platform.Platform;
import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.analytics.Analytics;
import com.raltania.tablo.model.api.APIKeys;
import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.hardcoded.StaticDiscoverer;
import com.raltania.tablo.model.discovery.hardcoded.StaticResolver;
import com.raltania.tablo.model.preferences.GlobalPreferences;
import com.raltania.tablo.model.preferences.test.TestPreferences;

/** Activates a recorder stand-in through TabloManager, as the app does after discovery (tests only). */
public final class StandInTablos {

    /**
     * The class holds only static helpers, so it is never instantiated.
     */
    private StandInTablos() {
    }

    /** The activated, not yet opened recorder (the app initialises platform, preferences and analytics first). */
    public static Tablo activate(Application app, RecorderHost recorder, APIKeys keys) {
        // Platform and preferences are process-wide, so each is set up only once; analytics is
        // initialised on every call with the debug key set.
        if (!Platform.isInitialised()) {
            Platform.initialise(app);
        }
        if (GlobalPreferences.get() == null) {
            GlobalPreferences.initialise(app);
        }
        Analytics.getInstance().initialise(app, Analytics.KeyConfiguration.DEBUG);
        AddressableTabloInfo address = new AddressableTabloInfo(recorder.getServerId(), recorder.getName(), recorder.getHost(), recorder.getPort(), true);
        TabloManager manager = new TabloManager(new StaticDiscoverer(address), new StaticResolver(address), new TestPreferences(), null);
        // Blocks until activation emits the Tablo; load then runs before the Tablo is returned.
        Tablo tablo = manager.activateTablo(address, keys).blockingFirst();
        tablo.load();
        return tablo;
    }
}
