/*
 * Builds TabloManager instances wired to test doubles so view-model tests can run without a real
 * device. The static block sets up two fixed resolved devices, each pairing an
 * AddressableTabloInfo with a matching ServerInfo. Both devices go into one shared resolver, keyed
 * by server ID, and into one shared discoverer, listed in the order one, two. Each factory call
 * creates a fresh client, storage, notifier and preferences, but reuses the static resolver and
 * discoverer, so any state those two hold is shared by every manager built here. The wrapper class
 * returns the test doubles together with the manager so that tests can reach them.
 */
package com.raltania.tablo.viewmodel.test.testcases;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.raltania.tablo.model.api.internal.test.TestCase;
import com.raltania.tablo.model.api.internal.test.TestClient;
import com.raltania.tablo.model.api.wamp.WampClient;
import com.raltania.tablo.model.client.rest.RemoteRestClient;
import com.raltania.tablo.model.discovery.AddressableTabloInfo;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.discovery.test.TestDiscoverer;
import com.raltania.tablo.model.discovery.test.TestResolver;
import com.raltania.tablo.model.notifier.test.TestNotifier;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.objects.server.ServerVersion;
import com.raltania.tablo.model.pairing.PairingManager;
import com.raltania.tablo.model.preferences.test.TestPreferences;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.pvr.TabloManager;
import com.raltania.tablo.model.pvr.TabloType;
import com.raltania.tablo.model.storage.test.TestStorage;
import com.raltania.tablo.model.test.testcases.GeneralTestCase;

import java.io.IOException;
import java.util.Map;

public class ViewModelTestCase {

    /**
     * These fields are set once, during class initialisation. They are public and non-final, so a
     * test that reassigns resolver or discoverer changes what later factory calls pass to
     * TabloManager.
     */
    public static AddressableTabloInfo addressableInfo1;
    public static ServerInfo serverInfo1;
    public static ResolvedTabloInfo tabloInfo1;
    public static AddressableTabloInfo addressableInfo2;
    public static ServerInfo serverInfo2;
    public static ResolvedTabloInfo tabloInfo2;
    public static Map<String, ResolvedTabloInfo> resolveMap;
    public static TestResolver resolver;
    public static TestDiscoverer discoverer;

    static {
        addressableInfo1 = new AddressableTabloInfo("SID_5087B8002DE8", "tablo-one", "1.1.1.1");
        // The ID and address arguments repeat those given to addressableInfo1 on the line above,
        // so keep the two lines in step when editing. The two devices differ only in ID, name and
        // address.
        serverInfo1 = new ServerInfo("SID_5087B8002DE8", "Tablo One", new ServerInfo.Model(TabloType.DUAL, 2, true), ServerInfo.Product.TABLO, new ServerVersion(2, 2, 11), 1, "CacheKey", "1.1.1.1", true, ServerInfo.Availability.READY);
        tabloInfo1 = new ResolvedTabloInfo(addressableInfo1, serverInfo1);

        addressableInfo2 = new AddressableTabloInfo("SID_5087B8002DE9", "tablo-two", "2.2.2.2");
        serverInfo2 = new ServerInfo("SID_5087B8002DE9", "Tablo Two", new ServerInfo.Model(TabloType.DUAL, 2, true), ServerInfo.Product.TABLO, new ServerVersion(2, 2, 11), 1, "CacheKey", "2.2.2.2", true, ServerInfo.Availability.READY);
        tabloInfo2 = new ResolvedTabloInfo(addressableInfo2, serverInfo2);

        // Keyed by each device's server ID. If both devices had the same ID, the second put would
        // replace the first and the resolver would hold only one entry.
        resolveMap = Maps.newHashMap();
        resolveMap.put(tabloInfo1.getServerID(), tabloInfo1);
        resolveMap.put(tabloInfo2.getServerID(), tabloInfo2);

        resolver = new TestResolver(resolveMap);
        discoverer = new TestDiscoverer(Lists.newArrayList(tabloInfo1, tabloInfo2));
    }

    /**
     * Immutable holder that returns the manager together with the client, storage and notifier
     * instances placed in its configuration, so a test can use those objects directly.
     */
    public final static class TabloManagerWithConfiguration {

        private final TabloManager mTabloManager;
        private final TestClient mClient;
        private final TestStorage mStorage;
        private final TestNotifier mNotifier;

        public TabloManagerWithConfiguration(TabloManager tabloManager,
                TestClient client,
                TestStorage storage,
                TestNotifier notifier) {
            mTabloManager = tabloManager;
            mClient = client;
            mStorage = storage;
            mNotifier = notifier;
        }

        public TabloManager getTabloManager() {
            return mTabloManager;
        }

        public TestClient getClient() {
            return mClient;
        }

        public TestStorage getStorage() {
            return mStorage;
        }

        public TestNotifier getNotifier() {
            return mNotifier;
        }
    }

    /**
     * The client answers from GeneralTestCase.getConnectableTestCase(). The overload below uses
     * the same constructors without declaring IOException, so that call is where the checked
     * exception comes from.
     */
    public static TabloManagerWithConfiguration createTabloManagerWithConfiguration()
            throws IOException {
        TestClient client = new TestClient(Optional.of(GeneralTestCase.getConnectableTestCase()));
        TestStorage storage = new TestStorage();
        TestNotifier notifier = new TestNotifier();
        TestPreferences preferences = new TestPreferences();

        // PairingManager is given its own TestPreferences instance, separate from the preferences
        // passed to TabloManager.
        PairingManager pairingManager = new PairingManager(
                new TestPreferences());
        // The same pairingManager goes both into the configuration and into the RemoteRestClient,
        // so both paths use one pairing instance.
        Tablo.Configuration configuration = new Tablo.Configuration(
                client,
                storage,
                notifier,
                pairingManager,
                new RemoteRestClient(pairingManager, new WampClient())
        );

        TabloManager tabloManager = new TabloManager(discoverer, resolver, preferences, configuration);

        return new TabloManagerWithConfiguration(tabloManager, client, storage, notifier);
    }

    /**
     * Lets the test choose the TestCase the client answers from. Otherwise it builds the same
     * object graph as the overload above, including the shared static discoverer and resolver.
     */
    public static TabloManagerWithConfiguration createTabloManagerWithConfiguration(TestCase testcase) {
        TestClient client = new TestClient(Optional.of(testcase));
        TestStorage storage = new TestStorage();
        TestNotifier notifier = new TestNotifier();
        TestPreferences preferences = new TestPreferences();

        PairingManager pairingManager = new PairingManager(
                new TestPreferences());
        Tablo.Configuration configuration = new Tablo.Configuration(
                client,
                storage,
                notifier,
                pairingManager,
                new RemoteRestClient(pairingManager, new WampClient())
        );

        TabloManager tabloManager = new TabloManager(discoverer, resolver, preferences, configuration);

        return new TabloManagerWithConfiguration(tabloManager, client, storage, notifier);
    }
}
