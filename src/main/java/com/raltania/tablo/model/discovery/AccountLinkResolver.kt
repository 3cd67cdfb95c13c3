/*
 * Confirms that a requested server ID is the one reachable through the linked account: it reads
 * the linked API keys once, resolves the cloud server, requests the account services, and emits
 * that server's address only when its ID equals the requested one.
 */
package com.raltania.tablo.model.discovery

import com.raltania.rx.kotlin.extensions.log
import com.raltania.tablo.model.accountlink.AccountLinkAPI
import com.raltania.tablo.model.accountlink.AccountManager
import com.raltania.tablo.model.exceptions.tablo.NoTabloDiscoveredException
import io.reactivex.rxjava3.core.Observable

class AccountLinkResolver(private val accountManager: AccountManager) : Resolver() {
    override fun resolve(serverID: String): Observable<AddressableTabloInfo> {
        return accountManager.subscribeLinkedAPIKeys()
            .log()
            .take(1)
            .flatMap { optAPIKeys ->
                if (optAPIKeys.isPresent) {
                    val apiKeys = optAPIKeys.get()
                    AccountLinkAPI.resolveCloudServer()
                        .log("resolveCloudServer")
                        .flatMap { cloudServer ->
                            AccountLinkAPI.requestAccountServices(cloudServer.url, apiKeys)
                                .log("requestAccountServices")
                        }
                        .map { accountServices ->
                            accountServices.cloud.server.let { server ->
                                if (serverID != server.serverID) {
                                    // Throwing inside map ends the stream with this error, so a
                                    // mismatched ID is reported as a failure, while an account
                                    // with no linked keys instead completes empty.
                                    throw NoTabloDiscoveredException()
                                } else {
                                    AddressableTabloInfo(server.serverID, server.name, server.url)
                                }
                            }
                        }
                        .toObservable()
                } else {
                    Observable.empty()
                }
            }
    }
}
