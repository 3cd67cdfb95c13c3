/*
 * Tests LAN broadcast discovery and resolution against a recorder host and a Bongour host that
 * answers for it, both started once for the class. System properties aim the app's broadcast at
 * the Bongour host's address and ports. Each test runs BongourDiscoverer or BongourResolver
 * against them.
 */
package com.raltania.tablo.model.discovery.bongour;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.raltania.common.platform.Platform;
import com.raltania.stubs.hosts.BongourHost;
import com.raltania.stubs.hosts.RecorderHost;
import com.raltania.tablo.model.discovery.ResolvedTabloInfo;
import com.raltania.tablo.model.exceptions.tablo.FailedToResolveException;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Discovery by LAN broadcast (BongourManager's request) against the Bongour and recorder stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BongourDiscoveryTest {

    private static RecorderHost sRecorder;
    private static BongourHost sBongour;

    @BeforeClass
    public static void startHosts() throws Exception {
        // Discovered recorders are reached on the API port 8887.
        sRecorder = new RecorderHost("127.0.0.23", 8887).start();
        // The Bongour host listens on 18822, the same request port set below.
        sBongour = new BongourHost("127.0.0.23", 18822, sRecorder).start();
        System.setProperty("tablo.bongour.address", "127.0.0.23");
        System.setProperty("tablo.bongour.request_port", "18822");
        // Replies are expected on a separate port, 18823.
        System.setProperty("tablo.bongour.response_port", "18823");
    }

    @AfterClass
    public static void stopHosts() {
        sBongour.stop();
        sRecorder.stop();
    }

    @Before
    public void initialisePlatform() {
        // Platform is shared across tests, so it is initialised only once.
        if (!Platform.isInitialised()) {
            Platform.initialise(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void broadcastFindsAndVerifiesTheRecorder() {
        List<ResolvedTabloInfo> found = new BongourDiscoverer().discoverAndVerify().toList().blockingGet();
        assertEquals(1, found.size());
        assertEquals(sRecorder.getServerId(), found.get(0).getServerID());
        assertEquals(sRecorder.getName(), found.get(0).getServerInfo().getName());
        // The verified base URL uses the recorder's loopback address and port 8887.
        assertEquals("http://127.0.0.23:8887", found.get(0).getBaseUrl().toString());
    }

    @Test
    public void resolvesByServerID() {
        ResolvedTabloInfo resolved = new BongourResolver().resolveAndVerify(sRecorder.getServerId()).blockingFirst();
        // Resolving by ID returns a recorder whose server info carries that same ID.
        assertEquals(sRecorder.getServerId(), resolved.getServerInfo().getServerID());
    }

    @Test
    public void unknownServerIDFailsToResolve() throws Exception {
        // An ID that no recorder answers for must end in FailedToResolveException rather than
        // completing.
        new BongourResolver().resolveAndVerify("SID_NOT_ON_LAN").test().await().assertError(FailedToResolveException.class);
    }
}
