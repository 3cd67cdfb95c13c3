/*
 * Discovers Tablo servers from two sources: devices that ASClient.requestNetworkInfo reports on
 * the local network, and WAMP-paired devices whose SID info shows an available remote connection.
 * combineLatest joins the two lists, drops remote copies of local servers, and flattens the result
 * into one emission per server. The remote lookup runs only when the feature check passes.
 */
package com.raltania.tablo.model.association

import com.raltania.rx.kotlin.extensions.errorIfEmpty
import com.raltania.tablo.model.config.ClientFeature
import com.raltania.tablo.model.discovery.AddressableTabloInfo
import com.raltania.tablo.model.discovery.Discoverer
import com.raltania.tablo.model.exceptions.tablo.NoTabloDiscoveredException
import com.raltania.tablo.model.kotlin.extensions.observe
import com.raltania.tablo.model.objects.server.ServerVersion
import com.raltania.tablo.model.pairing.PairingManager
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber

internal class ASDiscoverer(private val pairingManager: PairingManager) : Discoverer() {
    /**
     * combineLatest emits only after both sources have emitted once. With local [A,B] and remote
     * [B,C] by serverID, the output is A, B, C, and B is the local entry.
     */
    override fun discover(): Observable<AddressableTabloInfo> {
        // The check uses a version from ServerVersion.createPastVersion, not any discovered
        // server's version, so the choice is made before anything is found.
        val pairedDevicesAvailableRemotely = if (ClientFeature.REMOTE_CONNECT_VIA_WAMP.isEnabledForServerVersion(ServerVersion.createPastVersion()))
            discoverPairedDevicesAvailableRemotely()
        else
            emptyList<AddressableTabloInfo>().observe()

        val localDevices = ASClient.requestNetworkInfo()
                .toObservable()
                .map {
                    it.servers.map {
                        AddressableTabloInfo(it)
                    }
                }

        // Local devices take precedence over remote entries for the same server.
        return Observable.combineLatest(
                pairedDevicesAvailableRemotely,
                localDevices
        ) { remoteDevices, localDevices ->
            localDevices + remoteDevices.filterNot { remoteDevice ->
                localDevices.any { localDevice ->
                    remoteDevice.serverID == localDevice.serverID
                }
            }
        }
                .flatMap { Observable.fromIterable(it) }
                .errorIfEmpty(NoTabloDiscoveredException())
                .doOnNext { Timber.d("Discovered: $it") }
    }

    private fun discoverPairedDevicesAvailableRemotely(): Observable<List<AddressableTabloInfo>> {
        return pairingManager.readPairingInfoListAsync()
                .flatMap { pairedInfoList ->
                    pairedInfoList.filterIsInstance<PairingManager.PairingInfo.WampPaired>().let {
                        ASClient.requestSIDInfo(it)
                    }
                }
                .flatMapObservable {
                    // A server becomes a remote entry only if it is Authorized and its remote
                    // connect state is Available. Host and port come from that state's URI.
                    it.servers.filterIsInstance<SIDInfoResponse.Server.Authorized>().mapNotNull {
                        (it.details.remoteConnectState as? SIDInfoResponse.Server.RemoteConnectState.Available)?.let { remoteConnectState ->
                            AddressableTabloInfo(
                                    it.serverID,
                                    it.details.serverName,
                                    remoteConnectState.uri.host,
                                    remoteConnectState.uri.port,
                                    remoteConnectState.wampMediaPort,
                                    false,
                                    true
                            )
                        }
                    }.let {
                        // The filtered list goes out as one emission, which is the List shape
                        // combineLatest pairs with the local list.
                        Observable.just(it)
                    }
                }
    }
}
