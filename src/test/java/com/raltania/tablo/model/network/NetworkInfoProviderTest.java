/*
 * Feeds Robolectric's ConnectivityManager network callbacks into NetworkInfoProvider's Ethernet
 * stream and checks the NetworkInfo values it emits. subscribe starts the stream and waits for the
 * callback it registers, since registration happens on another thread. setAddresses places link
 * addresses on the shadow manager for the test network. Both tests expect NotConnected and then
 * ETHERNET with no error: one when the address arrives after the network becomes available, the
 * other when a capabilities callback comes before onAvailable.
 */
package com.raltania.tablo.model.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import com.raltania.tablo.model.network.NetworkInfoProvider.NetworkInfo;
import com.raltania.tablo.model.network.NetworkInfoProvider.NetworkTransport;

import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The Ethernet details the system's network callbacks give: a network just lost or without an address is not connected. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkInfoProviderTest {

    /**
     * The value expected once the network has address 192.168.1.20.
     */
    private static final NetworkInfo ETHERNET = new NetworkInfo.Ethernet("192.168.1.20", false);

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager mConnectivity = shadowOf(mApp.getSystemService(ConnectivityManager.class));
    private final Network mNetwork = ShadowNetwork.newInstance(7);

    /** Subscribes and returns the callback it registered (registration runs on the io scheduler). */
    private ConnectivityManager.NetworkCallback subscribe(TestObserver<NetworkInfo> info) throws InterruptedException {
        NetworkInfoProvider.subscribeNetworkInfoForTransportType(mApp, NetworkTransport.ETHERNET, false).subscribe(info);
        // Polls up to 500 times, 10 ms apart, which is about 5 seconds, because the callback is
        // registered off the test thread.
        for (int i = 0; i < 500 && mConnectivity.getNetworkCallbacks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        return mConnectivity.getNetworkCallbacks().iterator().next();
    }

    private void setAddresses(String... addresses) {
        LinkProperties properties = new LinkProperties();
        for (String address : addresses) {
            properties.addLinkAddress(new LinkAddress(address));
        }
        // Stored on the shadow manager against mNetwork; an empty call stores properties with no
        // address.
        mConnectivity.setLinkProperties(mNetwork, properties);
    }

    @Test
    public void networkWithoutAnAddressYetIsNotConnected() throws Exception {
        TestObserver<NetworkInfo> info = new TestObserver<>();
        ConnectivityManager.NetworkCallback callback = subscribe(info);
        setAddresses();
        callback.onAvailable(mNetwork);
        setAddresses("192.168.1.20/24");
        // The argument carries no address, yet ETHERNET is expected, so the provider must take the
        // address from the properties set on the manager.
        callback.onLinkPropertiesChanged(mNetwork, new LinkProperties());
        info.assertNoErrors().assertValues(NetworkInfo.NotConnected.INSTANCE, ETHERNET);
    }

    @Test
    public void callbackForANetworkJustLostKeepsTheStream() throws Exception {
        TestObserver<NetworkInfo> info = new TestObserver<>();
        ConnectivityManager.NetworkCallback callback = subscribe(info);
        // Capabilities arrive for a network that has not been reported available; the stream must
        // neither fail nor end.
        callback.onCapabilitiesChanged(mNetwork, ShadowNetworkCapabilities.newInstance());
        setAddresses("192.168.1.20/24");
        callback.onAvailable(mNetwork);
        info.assertNoErrors().assertValues(NetworkInfo.NotConnected.INSTANCE, ETHERNET);
    }
}
