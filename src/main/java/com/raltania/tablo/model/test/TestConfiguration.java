/*
 * Assembles a Tablo configuration for tests from a test client, a storage and a notifier. The
 * storage and notifier come from providers that are asked again on each resetConfiguration call.
 * The test case and response delay are kept so the client can be rebuilt. The getters return
 * whatever the constructor or the last reset created, so tests should read them after resetting.
 */
package com.raltania.tablo.model.test;

import com.google.common.base.Optional;
import com.raltania.tablo.model.api.internal.test.TestCase;
import com.raltania.tablo.model.api.internal.test.TestClient;
import com.raltania.tablo.model.api.wamp.WampClient;
import com.raltania.tablo.model.client.rest.RemoteRestClient;
import com.raltania.tablo.model.notifier.Notifier;
import com.raltania.tablo.model.pairing.PairingManager;
import com.raltania.tablo.model.preferences.test.TestPreferences;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.model.storage.Storage;

public class TestConfiguration<StorageType extends Storage, NotifierType extends Notifier> {

    public interface StorageProvider<StorageType extends Storage> {

        StorageType getStorage();
    }

    public interface NotifierProvider<NotifierType extends Notifier> {

        NotifierType getNotifier();

    }

    public TestConfiguration(
        Optional<TestCase> testCase,
        StorageProvider<StorageType> storageProvider,
        NotifierProvider<NotifierType> notifierProvider
    ) {
        // Sets the response delay to zero milliseconds.
        this(testCase, storageProvider, notifierProvider, 0L);
    }

    public TestConfiguration(
        Optional<TestCase> testCase,
        StorageProvider<StorageType> storageProvider,
        NotifierProvider<NotifierType> notifierProvider,
        long responseDelayMillis
    ) {
        mTestCase = testCase;
        mStorageProvider = storageProvider;
        mNotifierProvider = notifierProvider;
        mResponseDelayMillis = responseDelayMillis;

        // The constructor fills the client, storage and notifier too, so the getters work before
        // any reset.
        mClient = new TestClient(testCase, responseDelayMillis);
        mStorage = storageProvider.getStorage();
        mNotifier = notifierProvider.getNotifier();
    }

    public Tablo.Configuration resetConfiguration() {
        mClient = new TestClient(mTestCase, mResponseDelayMillis);
        mStorage = mStorageProvider.getStorage();
        mNotifier = mNotifierProvider.getNotifier();

        // Each call builds a new pairing manager over fresh test preferences, and the
        // configuration and its remote REST client share it.
        PairingManager manager = new PairingManager(new TestPreferences());
        return new Tablo.Configuration(
            mClient,
            mStorage,
            mNotifier,
            manager,
            new RemoteRestClient(manager, new WampClient())
        );
    }

    public TestClient getClient() { return mClient; }

    public StorageType getStorage() { return mStorage; }

    public NotifierType getNotifier() { return mNotifier; }

    // PRIVATE

    private final Optional<TestCase> mTestCase;
    private final StorageProvider<StorageType> mStorageProvider;
    private final NotifierProvider<NotifierType> mNotifierProvider;
    private final long mResponseDelayMillis;

    /**
     * Not final, because each resetConfiguration call replaces these.
     */
    private TestClient mClient;
    private StorageType mStorage;
    private NotifierType mNotifier;

}
