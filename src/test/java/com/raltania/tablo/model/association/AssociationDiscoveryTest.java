/*
 * Tests discovery and resolution through the association server. A recorder host, and an
 * association host given that recorder, start once for the class. A system property points the
 * app's association URL at the association host. Each test then runs ASDiscoverer or ASResolver
 * and either blocks on the result or awaits its error.
 */
package com.raltania.tablo.model.association;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.raltania.common.platform.Platform;
import com.raltania.stubs.hosts.AssociationHost;
import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.exceptions.tablo.FailedToResolveException;
import com.raltania.tablo.model.pairing.PairingManager;
import com.raltania.tablo.model.preferences.test.TestPreferences;

import java.net.URL;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Discovery through the association server (ASClient's getnetworkinfo) against its stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AssociationDiscoveryTest {

    private static RecorderHost sRecorder;
    private static AssociationHost sAssociation;

    /**
     * JUnit builds a new instance for each test, so each test gets its own PairingManager over a
     * new TestPreferences.
     */
    private final PairingManager mPairingManager = new PairingManager(new TestPreferences());

    @BeforeClass
    public static void startHosts() throws Exception {
        sRecorder = new RecorderHost("127.0.0.24", 0).start();
        sAssociation = new AssociationHost("127.0.0.24", 0, sRecorder).start();
        // The property is set before any test runs, so the association client is aimed at the
        // association host.
        System.setProperty("tablo.association_server.url", sAssociation.getBaseUrl());
    }

    @AfterClass
    public static void stopHosts() {
        sAssociation.stop();
        sRecorder.stop();
    }

    @Before
    public void initialisePlatform() {
        // Platform state outlives a single test, so it is initialised only the first time.
        if (!Platform.isInitialised()) {
            Platform.initialise(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void networkInfoFindsAndVerifiesTheRecorder() {
        // toList gathers every recorder found; exactly one must come back, matching the recorder
        // host's ID and URL.
        List<ResolvedTabloInfo> found = new ASDiscoverer(mPairingManager).discoverAndVerify().toList().blockingGet();
        assertEquals(1, found.size());
        assertEquals(sRecorder.getServerId(), found.get(0).getServerID());
        assertEquals(sRecorder.getBaseUrl(), found.get(0).getBaseUrl().toString());
    }

    @Test
    public void resolvesByServerID() {
        ResolvedTabloInfo resolved = new ASResolver(mPairingManager).resolveAndVerify(sRecorder.getServerId()).blockingFirst();
        assertEquals(sRecorder.getName(), resolved.getServerInfo().getName());
    }

    @Test
    public void unknownServerIDFailsToResolve() throws Exception {
        // test().await() waits for the stream to end, then the error type is checked.
        new ASResolver(mPairingManager).resolveAndVerify("SID_NOT_ASSOCIATED").test().await().assertError(FailedToResolveException.class);
    }

    @Test
    public void unreachableAssociationServerFailsToResolve() throws Exception {
        URL baseUrl = ASClient.BASE_URL;
        // BASE_URL is a static field. It is swapped for an address that does not answer, then
        // restored in finally so later tests still reach the association host.
        ASClient.BASE_URL = new URL("http://127.0.0.24:9/assocserver");
        try {
            new ASResolver(mPairingManager).resolveAndVerify(sRecorder.getServerId()).test().await().assertError(FailedToResolveException.class);
        } finally {
            ASClient.BASE_URL = baseUrl;
        }
    }
}
