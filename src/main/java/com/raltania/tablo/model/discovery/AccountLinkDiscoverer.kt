/*
 * Finds the one server tied to the linked account: it reads the linked API keys once, resolves the
 * cloud server, requests the account's services with those keys, and turns that cloud server entry
 * into an AddressableTabloInfo. With no keys linked it completes without emitting.
 */
package com.raltania.tablo.model.discovery

import com.raltania.tablo.model.accountlink.AccountLinkAPI
import com.raltania.tablo.model.accountlink.AccountManager
import io.reactivex.rxjava3.core.Observable

class AccountLinkDiscoverer(private val accountManager: AccountManager) : Discoverer() {
    override fun discover(): Observable<AddressableTabloInfo> {
        // take(1) keeps only the current key value, so later key changes never start another
        // lookup and at most one server is emitted.
        return accountManager.subscribeLinkedAPIKeys()
            .take(1)
            .flatMap { optAPIKeys ->
                if (optAPIKeys.isPresent) {
                    val apiKeys = optAPIKeys.get()
                    AccountLinkAPI.resolveCloudServer()
                        .flatMap { cloudServer ->
                            AccountLinkAPI.requestAccountServices(
                                cloudServer.url,
                                apiKeys
                            )
                        }
                        .map { accountServices ->
                            accountServices.cloud.server.let { server ->
                                AddressableTabloInfo(
                                    server.serverID,
                                    server.name,
                                    server.url
                                )
                            }
                        }
                        .toObservable()
                } else {
                    Observable.empty()
                }
            }
    }
}
