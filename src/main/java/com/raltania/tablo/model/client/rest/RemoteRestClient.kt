/*
 * Opens a remote session to a server over WAMP, using the pairing record stored by PairingManager.
 * open builds the WAMP session at once, then reads the pairing record for the server ID. Only a
 * WampPaired record moves on to connectRemote with its client ID and key. A successful connect
 * becomes a RemoteRestSession that shares the same WampAPI and authenticates with that client ID.
 */
package com.raltania.tablo.model.client.rest

import com.raltania.tablo.model.api.wamp.WampAPI
import com.raltania.tablo.model.api.wamp.WampAPIAuthenticator
import com.raltania.tablo.model.api.wamp.WampClient
import com.raltania.tablo.model.client.Client
import com.raltania.tablo.model.client.ClientSession
import com.raltania.tablo.model.pairing.PairingManager
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.net.URL
import timber.log.Timber

class RemoteRestClient(
    private val pairingManager: PairingManager,
    private val wampClient: WampClient
) : Client {

    /**
     * Fails with ClientNotPairedError when no WAMP pairing exists, and any error from
     * connectRemote reaches the subscriber unchanged.
     */
    override fun open(serverID: String, baseUrl: URL): Observable<ClientSession> {
        // This is created when open is called, not on subscription, so it exists even if the
        // pairing check fails later.
        val wampAPI: WampAPI = WampAPI(wampClient.createSession(baseUrl.host, baseUrl.port))

        return pairingManager.readPairingInfoForTabloAsync(serverID)
            .flatMapObservable { pairingInfo ->
                if (pairingInfo !is PairingManager.PairingInfo.WampPaired) {
                    return@flatMapObservable Observable.error(ClientNotPairedError(serverID))
                }

                wampAPI.connectRemote(pairingInfo.clientID, pairingInfo.clientKey)
                    .toObservable()
                    .onErrorResumeNext { error ->
                        if (error is WampAPI.UnknownClientError) {
                            // An unknownClient reply means the stored pairing no longer works, so
                            // the pairing is deleted first and then the same error is emitted
                            // again.
                            Timber.w("Received unknownClient error. Deleting pairing data: $pairingInfo")
                            pairingManager.deletePairingInfoAsync(pairingInfo)
                                .andThen(Completable.error(error))
                                .toObservable()
                        } else {
                            Completable.error(error)
                                .toObservable()
                        }
                    }
                    .map {
                        RemoteRestSession(
                            serverID,
                            pairingManager,
                            wampAPI,
                            baseUrl,
                            WampAPIAuthenticator(pairingInfo.clientID)
                        )
                    }
            }
    }

    override fun getMaxBatchSize(): Int = 10

    class ClientNotPairedError(serverID: String) : RuntimeException("Cannot connect remotely to serverID=$serverID (not paired)")
}
