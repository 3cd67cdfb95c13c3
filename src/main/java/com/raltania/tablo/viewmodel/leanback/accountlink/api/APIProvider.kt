/*
 * Declares the account-link calls the link flow depends on as an abstract class, so an
 * implementation other than Default can be supplied. The flow calls resolveCloudServer first and
 * passes the resulting URL as baseUri to the other calls. refreshLinkInfo and resolveApiKeys take
 * the id of a link made by createLinkInfo, and requestAccountServices takes the keys returned by
 * resolveApiKeys. Default forwards each call unchanged to AccountLinkAPI.
 */
package com.raltania.tablo.viewmodel.leanback.accountlink.api

import com.raltania.tablo.model.accountlink.AccountLinkAPI
import com.raltania.tablo.model.accountlink.AccountServices
import com.raltania.tablo.model.accountlink.ISPInfo
import com.raltania.tablo.model.accountlink.LinkInfo
import com.raltania.tablo.model.accountlink.ResolvedISP
import com.raltania.tablo.model.api.APIKeys

import io.reactivex.rxjava3.core.Single

import java.net.URI

/**
 * Each request returns a Single, so a call yields one value or one error. ContentSources turns any
 * error into an Error state.
 */
abstract class APIProvider {

    abstract fun resolveCloudServer(): Single<ResolvedISP>

    abstract fun requestISPInfo(baseUri: URI): Single<ISPInfo>

    abstract fun createLinkInfo(baseUri: URI): Single<LinkInfo>

    /**
     * Called on each poll tick with the id from createLinkInfo. The linked flag and expiry of the
     * result decide when polling stops.
     */
    abstract fun refreshLinkInfo(baseUri: URI, id: String): Single<LinkInfo>

    /**
     * Called only after the link reports linked, using that link's id.
     */
    abstract fun resolveApiKeys(baseUri: URI, id: String): Single<APIKeys>

    /**
     * The returned services supply the server id and name used in the Linked state.
     */
    abstract fun requestAccountServices(baseUri: URI, apiKeys: APIKeys): Single<AccountServices>

    abstract fun getUserLinkUri(): URI

    /**
     * Forwards every call to AccountLinkAPI with its arguments unchanged, adding no caching or
     * threading of its own.
     */
    class Default : APIProvider() {

        override fun getUserLinkUri(): URI = AccountLinkAPI.userLinkUri()

        override fun resolveCloudServer(): Single<ResolvedISP> =
                AccountLinkAPI.resolveCloudServer()


        override fun requestISPInfo(baseUri: URI): Single<ISPInfo> =
                AccountLinkAPI.requestISPInfo(
                        baseUri = baseUri
                )


        override fun createLinkInfo(baseUri: URI): Single<LinkInfo> =
                AccountLinkAPI.createLinkInfo(baseUri = baseUri)


        override fun refreshLinkInfo(baseUri: URI, id: String): Single<LinkInfo> =
                AccountLinkAPI.refreshLinkInfo(baseUri = baseUri, id = id)

        override fun resolveApiKeys(baseUri: URI, id: String): Single<APIKeys> =
                AccountLinkAPI.resolveApiKeys(baseUri, id)


        override fun requestAccountServices(baseUri: URI, apiKeys: APIKeys): Single<AccountServices> =
                AccountLinkAPI.requestAccountServices(
                        baseUri = baseUri,
                        apiKeys = apiKeys
                )
    }
}
