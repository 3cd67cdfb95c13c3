/*
 * Wraps calls to an account-link cloud service as single-result RxJava streams. Each public call
 * builds its URL through Endpoints and sends it with RxHttp. It keeps only the first emission,
 * logs the call in debug builds, parses the JSON on the parser scheduler and hands the result over
 * on the post-parser scheduler. Apart from resolveCloudServer and userLinkUri, each call takes a
 * base URI that the caller supplies. requestAccountServices also signs its request with the given
 * API keys. The two counters are shared by every call and are used only for debug logging.
 */
package com.raltania.tablo.model.accountlink

import com.raltania.rx.kotlin.extensions.mapError
import com.raltania.tablo.model.api.APIKeys
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.api.RestAPIAuthenticator
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.model.exceptions.api.ClientException
import com.raltania.tablo.model.http.RxHttp
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.net.URI
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Request
import timber.log.Timber

object AccountLinkAPI {

    /**
     * Lets callers tell a rejected API-key request apart from other failures, and keeps the
     * original ClientException as the cause.
     */
    data class AuthenticationFailedError(val error: Throwable) : RuntimeException(error)

    /**
     * The number is taken when logRequest assembles the pipeline, not at subscribe, so
     * resubscribing to the same Single logs under the same number.
     */
    private val requestCount = AtomicLong()

    /**
     * Goes up when a logged request is subscribed and down on its first item or error. It appears
     * only in the debug messages.
     */
    private val inFlightRequests = AtomicLong()

    /**
     * Sends a POST with no body. If the stream completes without a value, firstOrError turns that
     * into a NoSuchElementException.
     */
    fun resolveCloudServer(): Single<ResolvedISP> =
        Endpoints.cloudResolveUrl()
            .let { postUrl ->
                RxHttp.post(postUrl)
                    .take(1)
                    .logRequest(postUrl, method = "POST")
                    .firstOrError()
                    .observeOn(APIParser.sParserScheduler)
                    .map { APIParser.fromJson(it, ResolvedISP::class.java) }
                    .observeOn(APIParser.sPostParserScheduler)
            }

    fun requestISPInfo(baseUri: URI): Single<ISPInfo> =
        Endpoints.cloudInfoUrl(baseUri)
            .let { infoUrl ->
                RxHttp.get(infoUrl)
                    .take(1)
                    .logRequest(infoUrl)
                    .firstOrError()
                    .observeOn(APIParser.sParserScheduler)
                    .map { APIParser.fromJson(it, ISPInfo::class.java) }
                    .observeOn(APIParser.sPostParserScheduler)
            }

    /**
     * This is a POST even though the local is named getUrl.
     */
    fun createLinkInfo(baseUri: URI): Single<LinkInfo> =
        Endpoints.createLinkInfoUrl(baseUri)
            .let { getUrl ->
                RxHttp.post(getUrl)
                    .take(1)
                    .logRequest(getUrl, method = "POST")
                    .firstOrError()
                    .observeOn(APIParser.sParserScheduler)
                    .map { APIParser.fromJson(it, LinkInfo::class.java) }
                    .observeOn(APIParser.sPostParserScheduler)
            }

    /**
     * This is a GET even though the local is named postUrl. The id fills the :ID slot of the path.
     */
    fun refreshLinkInfo(baseUri: URI, id: String): Single<LinkInfo> =
        Endpoints.refreshLinkInfoUrl(baseUri, id)
            .let { postUrl ->
                RxHttp.get(postUrl)
                    .take(1)
                    .logRequest(postUrl)
                    .firstOrError()
                    .observeOn(APIParser.sParserScheduler)
                    .map { APIParser.fromJson(it, LinkInfo::class.java) }
                    .observeOn(APIParser.sPostParserScheduler)
            }

    fun resolveApiKeys(baseUri: URI, id: String): Single<APIKeys> =
        Endpoints.resolveApiKeysUrl(baseUri, id)
            .let { postUrl ->
                RxHttp.post(postUrl)
                    .take(1)
                    .logRequest(postUrl, method = "POST")
                    .firstOrError()
                    .observeOn(APIParser.sParserScheduler)
                    .map { APIParser.fromJson(it, APIKeys::class.java) }
                    .observeOn(APIParser.sPostParserScheduler)
            }

    /**
     * The URL and method are set before authorizeRequest runs, and the "GET" and URI passed to it
     * match the request being built. The Connection: Close header asks the server not to keep the
     * connection open.
     */
    fun requestAccountServices(baseUri: URI, apiKeys: APIKeys): Single<AccountServices> =
        Endpoints.requestAccountServicesUrl(baseUri)
            .let { getUrl ->
                Request.Builder()
                    .url(getUrl)
                    .get()
                    .addHeader("Connection", "Close")
                    .apply { RestAPIAuthenticator(apiKeys).authorizeRequest(this, "GET", URI.create(getUrl)) }
                    .build()
                    .let { request ->
                        RxHttp.request(request)
                            .take(1)
                            .mapError { originalError ->
                                // map a 401 from account services into AuthenticationFailedError
                                when {
                                    // Only a ClientException with status 401 is rewrapped, and
                                    // every other error passes through unchanged. Because mapError
                                    // comes before logRequest, the debug log shows the mapped
                                    // error.
                                    originalError is ClientException && originalError.statusCode == 401 ->
                                        AuthenticationFailedError(originalError)
                                    else -> originalError
                                }
                            }
                            .logRequest(getUrl, "GET")
                            .firstOrError()
                            .observeOn(APIParser.sParserScheduler)
                            .map { APIParser.fromJson(it, AccountServices::class.java) }
                            .observeOn(APIParser.sPostParserScheduler)
                    }
            }

    fun userLinkUri(): URI = URI.create(Endpoints.userLinkUri())

    /**
     * In non-debug builds the stream is returned untouched. Callers apply take(1) before this, so
     * at most one RECV line and one decrement happen per request.
     */
    private fun Observable<String>.logRequest(
        requestUrl: String,
        method: String = "GET",
        body: Any? = null
    ): Observable<String> =
        requestCount.andIncrement.let { requestNumber ->
            if (AppConfig.isDebug())
                doOnSubscribe {
                    "AccountLinkAPI: (in flight: ${incrementActiveCount()}) #$requestNumber SEND  $method $requestUrl"
                        .let { if (body != null) "$it body='$body'" else it }
                        .let { Timber.d(it) }
                }.doOnNext { message ->
                    "AccountLinkAPI: (in flight: ${decrementActiveCount()}) #$requestNumber RECV '$message'"
                        .let { Timber.d(it) }
                }.doOnError { error ->
                    "AccountLinkAPI: (in flight: ${decrementActiveCount()}) #$requestNumber ERROR $error"
                        .let { Timber.d(it) }
                }
            else
                this
        }

    /**
     * Returns the count after the change so it can be embedded in the log line.
     */
    private fun incrementActiveCount(): Long =
        synchronized(inFlightRequests) {
            inFlightRequests.incrementAndGet()
        }

    private fun decrementActiveCount(): Long =
        synchronized(inFlightRequests) {
            inFlightRequests.decrementAndGet()
        }

    private object Endpoints {

        object ApiUrl {
            const val PRODUCTION = "https://api.provider.example/as"
            const val STAGING = "https://auth-stage.provider.example/as"
        }

        object LinkUrl {
            const val PRODUCTION = "https://api.provider.example/link/"
            const val STAGING = "https://auth-stage.provider.example/link/"
        }

        private const val CLOUD_RESOLVE = ":api-url:/cloud/resolve"

        private const val CLOUD_INFO = ":resolved-cloud-url:/cloud/info"

        private const val CREATE_LINK_INFO = ":resolved-cloud-url:/account/link"

        private const val REFRESH_LINK_INFO = ":resolved-cloud-url:/account/link/:ID"

        private const val RESOLVE_API_KEYS = ":resolved-cloud-url:/account/link/:ID/resolve"

        private const val ACCOUNT_SERVICES = ":resolved-cloud-url:/account/services"

        /**
         * Because this is a constant false, both URL choosers below always take their non-staging
         * branch.
         */
        private const val USE_STAGING = false

        internal fun cloudResolveUrl(): String =
            CLOUD_RESOLVE.replace(
                ":api-url:",
                when {
                    // The system property tablo.account_link.url, when set, replaces the
                    // production API URL. When it is absent, getProperty returns null and the
                    // production constant is used.
                    USE_STAGING -> ApiUrl.STAGING
                    else -> System.getProperty("tablo.account_link.url") ?: ApiUrl.PRODUCTION
                }
            )

        internal fun cloudInfoUrl(baseUri: URI): String =
            CLOUD_INFO.replace(":resolved-cloud-url:", baseUri.toString())

        internal fun createLinkInfoUrl(baseUri: URI): String =
            CREATE_LINK_INFO.replace(":resolved-cloud-url:", baseUri.toString())

        /**
         * The base URI is substituted first and :ID second, so the id is inserted after the host
         * and path prefix are in place.
         */
        internal fun refreshLinkInfoUrl(baseUri: URI, id: String): String =
            REFRESH_LINK_INFO
                .replace(":resolved-cloud-url:", baseUri.toString())
                .replace(":ID", id)

        internal fun resolveApiKeysUrl(baseUri: URI, id: String): String =
            RESOLVE_API_KEYS
                .replace(":resolved-cloud-url:", baseUri.toString())
                .replace(":ID", id)

        internal fun requestAccountServicesUrl(baseUri: URI): String =
            ACCOUNT_SERVICES.replace(":resolved-cloud-url:", baseUri.toString())

        internal fun userLinkUri(): String =
            when {
                // Unlike cloudResolveUrl, the link URL has no system-property override.
                USE_STAGING -> LinkUrl.STAGING
                else -> LinkUrl.PRODUCTION
            }
    }
}
