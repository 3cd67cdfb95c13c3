/*
 * Reports the device's current network connection as a stream. For each of three transports, a
 * ConnectivityManager callback is turned into a Details value: an address (IPv4 preferred), plus
 * the SSID for Wi-Fi. Each Details value is optionally paired with a reachability probe that
 * repeats every 10 seconds. The three per-transport streams are combined, with Ethernet taking
 * priority over Wi-Fi and Wi-Fi over cellular. Repeats are dropped at every stage. Each
 * subscription registers its own callbacks and unregisters them on dispose, so
 * subscribeNetworkInfo holds three registrations per subscriber.
 */
package com.raltania.tablo.model.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager

import com.raltania.tablo.model.association.ASClient
import com.raltania.tablo.model.kotlin.extensions.observe

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Holds no state: every call builds new, cold streams.
 */
object NetworkInfoProvider {
    /**
     * Data-class equality lets distinctUntilChanged emit whenever the address, SSID or internet
     * flag changes.
     */
    sealed class NetworkInfo {
        abstract val hasInternetAccess: Boolean

        /**
         * Gives a human-readable label for the subtype, e.g. a Wifi value gives "Wifi".
         */
        val connectionType: String
            get() = when (this) {
                is Wifi -> "Wifi"
                is Ethernet -> "Ethernet"
                is Cellular -> "Cellular"
                // NotConnected is a singleton object, so it is matched here by equality rather
                // than by an is-check.
                NotConnected -> "Not Connected"
                else -> "Unknown"
            }

        data class Wifi(
            val ipAddress: String,
            val ssid: String,
            override val hasInternetAccess: Boolean,
        ) : NetworkInfo()

        data class Ethernet(
            val ipAddress: String,
            override val hasInternetAccess: Boolean,
        ) : NetworkInfo()

        data class Cellular(
            val ipAddress: String,
            override val hasInternetAccess: Boolean,
        ) : NetworkInfo()

        /**
         * The callers' != tests against this single instance rely on it being an object.
         */
        object NotConnected : NetworkInfo() {
            override val hasInternetAccess = false
        }
    }

    /**
     * Describes what the callbacks saw, before any internet check. Because network is part of
     * equality, a switch to a different Network with the same address still counts as a change.
     */
    private sealed class Details {
        abstract val network: Network?

        data class Wifi(
            val ipAddress: String,
            val ssid: String,
            override val network: Network?,
        ) : Details()

        data class Ethernet(
            val ipAddress: String,
            override val network: Network?,
        ) : Details()

        data class Cellular(
            val ipAddress: String,
            override val network: Network?,
        ) : Details()

        object NotConnected : Details() {
            override val network: Network? = null
        }
    }

    /**
     * Picks both the legacy connection type used for seeding and the capability transport used for
     * the request.
     */
    enum class NetworkTransport {
        WIFI,
        ETHERNET,
        CELLULAR
    }

    /**
     * combineLatest emits only after all three sources have emitted at least once. Example: with
     * Ethernet disconnected, Wi-Fi up and cellular up, the inputs are NotConnected, Wifi and
     * Cellular, so Wifi is emitted. With checkForInternetConnectivity false, hasInternetAccess is
     * always false. A non-null connectionTest replaces the default probe and is subscribed
     * separately by each transport.
     */
    @JvmStatic
    @JvmOverloads
    fun subscribeNetworkInfo(
        context: Context,
        checkForInternetConnectivity: Boolean = true,
        connectionTest: Single<Boolean>? = null,
    ): Observable<NetworkInfo> =
        Observable.combineLatest(
            subscribeNetworkInfoForTransportType(context, NetworkTransport.WIFI, checkForInternetConnectivity, connectionTest),
            subscribeNetworkInfoForTransportType(context, NetworkTransport.ETHERNET, checkForInternetConnectivity, connectionTest),
            subscribeNetworkInfoForTransportType(context, NetworkTransport.CELLULAR, checkForInternetConnectivity, connectionTest),
        ) { wifiInfo, ethernetInfo, cellularInfo ->
            when {
                // Fixed priority: the first connected transport in Ethernet, Wi-Fi, cellular order
                // is the result.
                ethernetInfo != NetworkInfo.NotConnected -> ethernetInfo
                wifiInfo != NetworkInfo.NotConnected -> wifiInfo
                cellularInfo != NetworkInfo.NotConnected -> cellularInfo
                else -> NetworkInfo.NotConnected
            }
        }.distinctUntilChanged()

    /**
     * switchMap drops the previous probe loop whenever the details change, so a probe started on
     * an earlier network cannot label the new one.
     */
    @JvmStatic
    @JvmOverloads
    fun subscribeNetworkInfoForTransportType(
        context: Context,
        transport: NetworkTransport,
        checkForInternetConnectivity: Boolean = true,
        connectionTest: Single<Boolean>? = null,
    ): Observable<NetworkInfo> =
        subscribeNetworkDetails(context, transport)
            .switchMap { netDetails ->
                if (netDetails is Details.NotConnected) {
                    // Nothing is probed while disconnected, and the flag stays false.
                    return@switchMap NetworkInfo.NotConnected.observe()
                } else {
                    val innerObservable = if (checkForInternetConnectivity) {
                        // Re-emits every 10 seconds, so hasInternetAccess can flip without any
                        // network event.
                        checkInternetConnectivity(connectionTest)
                    } else {
                        // An unchecked connection is reported exactly like one that has no
                        // internet access.
                        false.observe()
                    }

                    // The NotConnected branch is there only for exhaustiveness; that case returned
                    // above.
                    return@switchMap innerObservable
                        .map { hasInternetAccess: Boolean ->
                            when (netDetails) {
                                is Details.Wifi -> NetworkInfo.Wifi(netDetails.ipAddress, netDetails.ssid, hasInternetAccess)
                                is Details.Cellular -> NetworkInfo.Cellular(netDetails.ipAddress, hasInternetAccess)
                                is Details.Ethernet -> NetworkInfo.Ethernet(netDetails.ipAddress, hasInternetAccess)
                                is Details.NotConnected -> NetworkInfo.NotConnected
                            }
                        }
                }
            }.distinctUntilChanged()

    /**
     *  Subscribes the to Observable that emits details on the network of a given transport type.
     */
    private fun subscribeNetworkDetails(
        context: Context,
        transport: NetworkTransport,
    ): Observable<Details> =
        Observable
            .create<Details> { emitter ->
                val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // The application context is used to obtain the WifiManager.
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

                // The legacy active-network query is used only to seed the first emission.
                val networkInfo = connManager.activeNetworkInfo
                val isOnDesiredTransport =
                    networkInfo?.let { it.isConnected && it.type == when (transport) {
                        NetworkTransport.WIFI -> ConnectivityManager.TYPE_WIFI
                        NetworkTransport.ETHERNET -> ConnectivityManager.TYPE_ETHERNET
                        NetworkTransport.CELLULAR -> ConnectivityManager.TYPE_MOBILE
                    }} ?: false

                // Emitting NotConnected at once lets combineLatest start. When the active network
                // is on this transport, nothing is emitted until the callback reports it.
                if (!isOnDesiredTransport) {
                    emitter.onNext(Details.NotConnected)
                }

                // Only the transport is set, so the callback fires for any network of that
                // transport, not just the default one.
                val networkRequest =
                    NetworkRequest.Builder().apply {
                        when (transport) {
                            NetworkTransport.WIFI -> addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            NetworkTransport.ETHERNET -> addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                            NetworkTransport.CELLULAR -> addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        }
                    }.build()

                // Reads fresh link properties on every event, so address changes are picked up.
                fun emitUpdatedNetworkInfo(network: Network?) {
                    if (network == null) {
                        emitter.onNext(Details.NotConnected)
                    } else {
                        // A null LinkProperties, as for a network just lost, or one without an
                        // address yet maps to NotConnected.
                        connManager.getLinkProperties(network)?.linkAddresses?.takeIf { it.isNotEmpty() }?.apply {
                            // Turns each link address into its textual host form.
                            val ipAddresses = map { it.address.hostAddress }
                            val ipv4Address = ipAddresses.find { it.matches(Regex("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})")) }

                            val details =
                                when (transport) {
                                    // The SSID comes from WifiManager's current connection, not
                                    // from the network passed in.
                                    NetworkTransport.WIFI ->
                                        Details.Wifi(
                                            ipAddress = ipv4Address ?: ipAddresses[0],
                                            ssid = wifiManager.connectionInfo.ssid,
                                            network = network,
                                        )

                                    NetworkTransport.ETHERNET ->
                                        Details.Ethernet(
                                            ipAddress = ipv4Address ?: ipAddresses[0],
                                            network = network,
                                        )

                                    NetworkTransport.CELLULAR ->
                                        Details.Cellular(
                                            ipAddress = ipv4Address ?: ipAddresses[0],
                                            network = network,
                                        )
                                }

                            // Repeats with identical address and network are removed by the
                            // distinctUntilChanged below.
                            emitter.onNext(details)
                        } ?: emitter.onNext(Details.NotConnected)
                    }
                }

                // Available, link-property and capability events re-read the network. Losing,
                // unavailable and lost events report NotConnected; losing does so before the
                // network is actually gone. If several networks share the transport, the latest
                // event decides.
                val connCallback =
                    object : ConnectivityManager.NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            super.onAvailable(network)
                            emitUpdatedNetworkInfo(network)
                        }

                        override fun onLosing(
                            network: Network,
                            maxMsToLive: Int,
                        ) {
                            super.onLosing(network, maxMsToLive)
                            emitUpdatedNetworkInfo(null)
                        }

                        override fun onUnavailable() {
                            super.onUnavailable()
                            emitUpdatedNetworkInfo(null)
                        }

                        override fun onLinkPropertiesChanged(
                            network: Network,
                            linkProperties: LinkProperties,
                        ) {
                            super.onLinkPropertiesChanged(network, linkProperties)
                            emitUpdatedNetworkInfo(network)
                        }

                        override fun onLost(network: Network) {
                            super.onLost(network)
                            emitUpdatedNetworkInfo(null)
                        }

                        override fun onCapabilitiesChanged(
                            network: Network,
                            networkCapabilities: NetworkCapabilities,
                        ) {
                            super.onCapabilitiesChanged(network, networkCapabilities)
                            emitUpdatedNetworkInfo(network)
                        }
                    }

                // Disposing the subscription unregisters the callback, which ends its events for
                // this stream.
                emitter.setDisposable(
                    object : Disposable {
                        override fun dispose() {
                            connManager.unregisterNetworkCallback(connCallback)
                        }

                        override fun isDisposed(): Boolean = emitter.isDisposed
                    },
                )

                // Registration happens last, after the seed emission. subscribeOn(io) covers only
                // this block; callbacks arrive on the thread ConnectivityManager uses for them.
                connManager.registerNetworkCallback(networkRequest, connCallback)
            }.subscribeOn(Schedulers.io())
            .distinctUntilChanged()

    /**
     * The interval starts at 0, so the first probe runs at once. switchMapSingle cancels a probe
     * still running when the next tick comes. The custom test, when given, is resubscribed on
     * every tick.
     */
    private fun checkInternetConnectivity(
        connectionTest: Single<Boolean>? = null,
    ): Observable<Boolean> =
        Observable
            .interval(0, 10, TimeUnit.SECONDS)
            .toFlowable(BackpressureStrategy.LATEST)
            .toObservable()
            .switchMapSingle { connectionTest ?: testASConnection(connectTimeoutMs = 5000, readTimeoutMs = 5000) }

    /**
     * True if requestNetworkInfo emits any value; any error or timeout becomes false. The timeout
     * operator caps the whole request at connectTimeoutMs, so with the defaults the overall limit
     * is 5 s even though the read timeout is 20 s.
     */
    private fun testASConnection(
        connectTimeoutMs: Long = 5000L,
        readTimeoutMs: Long = 20000L,
    ): Single<Boolean> =
        ASClient
            .requestNetworkInfo(
                connectTimeoutMs = connectTimeoutMs,
                readTimeoutMs = readTimeoutMs,
            ).map { true }
            .timeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .onErrorReturn { false }
}
