/*
 * Wraps the association server's HTTP API as RxJava streams. Public request methods build either a
 * JSON body or a parameter map and pass it to the generic get/post helpers. The helpers resolve
 * the path against the staging or production base URL, log the call under a shared request number,
 * and parse each response with APIParser into the requested class. Most callers then take the
 * first item with firstOrError and turn IOException into ASUnreachableError, so network failures
 * stay distinct from errors the server reports. testASConnection skips these helpers and opens a
 * raw connection on a chosen Network.
 */
package com.raltania.tablo.model.association

import android.net.Network
import com.raltania.common.utils.URLUtil
import com.raltania.rx.kotlin.extensions.mapError
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.client.QueryParameterEncoder
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.model.http.HttpError
import com.raltania.tablo.model.http.RxHttp
import com.raltania.tablo.model.pairing.PairingManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import java.io.IOException
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlin.ReplaceWith
import kotlin.jvm.JvmStatic
import timber.log.Timber

/** Static interface to access Tablo Association Server API. */
object ASClient {

    /**
     * Raised by the single-server requestSIDInfo when the response has no entry whose serverID
     * equals the one requested.
     */
    class NotFoundException(val serverID: String) :
        RuntimeException("No device found with serverID=$serverID")

    /**
     * Wraps an IOException from any of the request chains below, which signals a transport failure
     * rather than a server-side error.
     */
    class ASUnreachableError(
        message: String = "Failed to contact Tablo AS Server",
        cause: Throwable? = null
    ) : RuntimeException(message, cause)

    /**
     * Raised for a time-zone error response whose message is anything other than
     * INVALID_POSTAL_CODE_ERROR_MESSAGE.
     */
    class TimeZoneLookupError(
        message: String = "Failed to retrieve time zone for postal code",
        cause: Throwable? = null
    ) : RuntimeException(message, cause)

    /**
     * Raised only when the server's error message exactly equals
     * INVALID_POSTAL_CODE_ERROR_MESSAGE.
     */
    class InvalidPostalCodeError(
        message: String = "Invalid postal code. Could not lookup time zone",
        cause: Throwable? = null
    ) : RuntimeException(message, cause)

    /**
     * Tests connection to the Tablo Association Server
     * @param network A network to test the connection with
     * @param timeoutMs Timeout on the connection attempt, in milliseconds
     */
    @JvmStatic
    fun testASConnection(network: Network, timeoutMs: Int = 5000): Single<Boolean> =
        Single.create<Boolean> { emitter ->
            try {
                // The connection is opened through the given Network, so the probe uses that
                // network instead of default routing. It is built from BASE_URL directly, so,
                // unlike makeURL, it never switches to the staging base.
                val con =
                    network.openConnection(URI.create("$BASE_URL/getnetworkinfo/").toURL())
                // Only the connect timeout is set. Nothing is read, so connect() returning without
                // throwing is the whole success condition.
                con.connectTimeout = timeoutMs
                // For an HTTPS base URL, connect() also completes the TLS handshake, so a
                // certificate problem lands in the catch below.
                con.connect()
                // The disposable is registered only after a successful connect. Disposing the
                // Single then closes the connection's output stream, and any failure during that
                // close is ignored.
                emitter.setDisposable(object : Disposable {
                    override fun dispose() {
                        try {
                            con.outputStream.close()
                        } catch (e: Throwable) {
                        }
                    }

                    override fun isDisposed(): Boolean = emitter.isDisposed
                })
                // Success always emits true. Every failure goes to onError, so this Single never
                // emits false.
                emitter.onSuccess(true)
            } catch (e: Throwable) {
                // Timeouts, unknown hosts and security exceptions all end here as errors.
                Timber.e(e, "testASConnection")
                emitter.onError(e)
            }
        }

    /**
     * Derives time zone from postal code.
     * @param serverID Tablo ID
     * @param postalCode Postal Code to look up
     */
    @JvmStatic
    fun requestTimeZoneForPostalCode(
        serverID: String,
        postalCode: String
    ): Single<TimeZoneResponse.Success> = APIParser.createGson()
        .toJson(TimeZoneRequest(serverID = serverID, postalCode = postalCode))
        .let { post("/gettimezone/", TimeZoneResponse::class.java, it) }
        .firstOrError()
        .mapError { if (it is IOException) ASUnreachableError(cause = it) else it }
        .map { response ->
            when (response) {
                is TimeZoneResponse.Success -> response
                is TimeZoneResponse.Error -> {
                    // Error cases are told apart by exact string comparison of the server message.
                    // Any other wording, even a close match, becomes TimeZoneLookupError.
                    when (response.message) {
                        INVALID_POSTAL_CODE_ERROR_MESSAGE ->
                            throw InvalidPostalCodeError(response.message)
                        else -> throw TimeZoneLookupError(response.message)
                    }
                }
            }
        }

    /**
     * Sends a Tablo AS API ASNetworkInfoRequest.
     * @param deviceTypeQuery Indicates the kind of the calling client.
     * @param connectTimeoutMs TCP connect timeout, milliseconds
     * @param readTimeoutMs TCP read timeout, milliseconds
     */
    @JvmStatic
    @JvmOverloads
    fun requestNetworkInfo(
        deviceTypeQuery: ASNetworkInfoRequest.DeviceTypeQuery =
            ASNetworkInfoRequest.deviceTypeQueryForVariant,
        connectTimeoutMs: Long = 5000,
        readTimeoutMs: Long = 20000
    ): Single<ASNetworkInfo> = get(
        "/getnetworkinfo/",
        ASNetworkInfo::class.java,
        connectTimeoutMs = connectTimeoutMs,
        readTimeoutMs = readTimeoutMs,
        queryParameters = deviceTypeQuery.query
    )
        .firstOrError()
        .mapError { if (it is IOException) ASUnreachableError(cause = it) else it }

    /**
     * Retrieves SID info for a given SID
     * @param serverID SID
     * @param deviceKey device key
     */
    @JvmStatic
    fun requestSIDInfo(
        serverID: String,
        deviceKey: String
    ): Single<SIDInfoResponse.Server> = APIParser.createGson().toJson(
        SIDInfoRequest(
            servers = listOf(
                SIDInfoRequest.Server(
                    serverID = serverID,
                    deviceKey = deviceKey
                )
            ),
            options = emptyList()
        )
    )
        .let { post("/getsidinfo/", SIDInfoResponse::class.java, it) }
        .firstOrError()
        .map { response ->
            response.servers
                .firstOrNull { it.serverID == serverID }
                ?: throw NotFoundException(serverID)
        }
        .mapError { if (it is IOException) ASUnreachableError(cause = it) else it }

    /**
     * Retrieves SID info for a list of given SIDs
     * @param pairedServers List of SIDs
     */
    @JvmStatic
    fun requestSIDInfo(
        pairedServers: List<PairingManager.PairingInfo.WampPaired>
    ): Single<SIDInfoResponse> = APIParser.createGson().toJson(
        SIDInfoRequest(
            servers = pairedServers.map { paired ->
                SIDInfoRequest.Server(
                    serverID = paired.serverID,
                    deviceKey = paired.deviceKey
                )
            },
            options = emptyList()
        )
    )
        .let { post("/getsidinfo/", SIDInfoResponse::class.java, it) }
        .firstOrError()
        .mapError { if (it is IOException) ASUnreachableError(cause = it) else it }

    /** This endpoint has been deprecated. */
    @Deprecated(
        "This endpoint has been deprecated.",
        ReplaceWith("requestNetworkInfo")
    )
    /**
     * Flattens the device list of a successful response into one emission per device. A response
     * with isSuccess false becomes an InvalidResponse error instead of an empty stream.
     */
    @JvmStatic
    fun requestIPInfo(): Observable<ASDevice> = get("/getipinfo/", IPInfo::class.java)
        .flatMap { iPInfo ->
            if (iPInfo.isSuccess) Observable.fromIterable(iPInfo.devices)
            else Observable.error(
                HttpError.InvalidResponse("getIPInfo(): Response " +
                    "had 'success': false")
            )
        }
        .mapError { if (it is IOException) ASUnreachableError(cause = it) else it }

    /** Requests cloud info for a Tablo device. */
    @JvmStatic
    fun requestCloudInfo(serverID: String): Observable<CloudDevice> =
        post(
            path = "/getcloudinfo/",
            objectClass = CloudInfo::class.java,
            queryParameters = mapOf("server_id" to serverID)
        ).map { cloudInfo ->
            if (!cloudInfo.isSuccess) {
                // Throwing inside map ends the Observable with this error. It is not an
                // IOException, so the mapError below leaves it unchanged.
                throw HttpError.InvalidResponse("requestCloudInfo(): Response had 'success': false")
            }
            // Reached only after the isSuccess check above has passed.
            cloudInfo.cast<CloudInfo.Success>().let { response ->
                CloudDevice(response)
            }
        }.mapError { if (it is IOException) ASUnreachableError(cause = it) else it }

    /**
     * Requests IP token
     * @param serverID Tablo ID
     * @param clientBuild A build number of this client
     */
    @JvmStatic
    fun requestIPToken(serverID: String, clientBuild: Int): Single<IPToken> =
        post(
            path = "/getiptoken/",
            objectClass = IPTokenResponse::class.java,
            queryParameters = mapOf(
                "sid" to serverID,
                "buildnum" to clientBuild
            )
        ).firstOrError().map { response ->
            if (response !is IPTokenResponse.Success) {
                // Any response that is not IPTokenResponse.Success becomes InvalidResponse,
                // whatever fields it carries.
                throw HttpError.InvalidResponse("requestIPToken(): Response " +
                    "had 'success': false")
            }
            response.token
        }
            .mapError { if (it is IOException) ASUnreachableError(cause = it) else it }

    /**
     * Shared by both get overloads and the body-based post. Each call takes the next number when
     * it is invoked, not when it is subscribed, and atomic increments keep numbers distinct across
     * threads. The number ties together the SEND, RECV and ERROR log lines of one request.
     */
    private val requestId = AtomicInteger(0)

    /**
     * Used in place of BASE_URL whenever SHOULD_USE_STAGING is true.
     */
    private val BASE_URL_STAGING: URL = staticCreateURL("https://ass-stage.association-server.example/assocserver")
    /**
     * Taken from the system property tablo.association_server.url if it is set, otherwise from the
     * default. It is a mutable field, and makeURL reads it on every call, so reassigning it
     * affects later requests but only when staging is off.
     */
    @JvmField
    var BASE_URL: URL = staticCreateURL(System.getProperty("tablo.association_server.url") ?: "https://api.association-server.example/assocserver")

    /**
     * Evaluated once, when the object is initialized. Later config changes are not picked up.
     */
    private val SHOULD_USE_STAGING: Boolean = AppConfig.versionUsesStagingAssociationServer()

    /**
     * Compared with the server message by exact equality in requestTimeZoneForPostalCode.
     */
    private const val INVALID_POSTAL_CODE_ERROR_MESSAGE = "Not a valid postal code"

    /**
     * With parameters, the relative part becomes path, then "?", then the encoded parameters;
     * without them it is just path. That relative part is then appended to the chosen base. For
     * example, "/getnetworkinfo/" plus a device-type query becomes "/getnetworkinfo/?" followed by
     * that encoded query.
     */
    private fun makeURL(
        path: String,
        queryParameters: Map<String, *>? = null
    ): URL = queryParameters?.let { "$path?${QueryParameterEncoder.encode(queryParameters)}" }
        .let { URLUtil.append(if (SHOULD_USE_STAGING) BASE_URL_STAGING else BASE_URL, it ?: path) }

    /**
     * The URL is built and RxHttp.get is called right away, and a malformed URL becomes an error
     * Observable rather than a thrown exception. url stays null in the log when it could not be
     * built. A parse failure inside the final map reaches subscribers as an error.
     */
    fun <T> get(
        path: String,
        objectClass: Class<T>,
        connectTimeoutMs: Long = 5000L,
        readTimeoutMs: Long = 20000L
    ): Observable<T> {
        // Numbered before the URL is built, so failed requests are numbered and logged too.
        val requestNumber = requestId.incrementAndGet()
        var url: URL? = null
        return try {
            url = makeURL(path)
            RxHttp.get(
                url,
                connectTimeoutMs,
                readTimeoutMs
            )
        } catch (ex: MalformedURLException) {
            Observable.error(HttpError.InvalidRequest(null))
        } catch (ex: URISyntaxException) {
            Observable.error(HttpError.InvalidRequest(null))
        }.doOnSubscribe { Timber.d("ASClient(): #$requestNumber SEND GET $url") }
            .doOnNext { Timber.d("ASClient(): #$requestNumber RECV '$it'") }
            .doOnError { Timber.d("ASClient(): #$requestNumber ERROR $it") }
            .map { APIParser.fromJson<T>(it, objectClass) }
    }

    /**
     * Same flow as the overload above, with the parameters encoded into the URL's query string.
     * requestNetworkInfo goes through this overload.
     */
    fun <T> get(
        path: String,
        objectClass: Class<T>,
        queryParameters: Map<String, *>,
        connectTimeoutMs: Long = 5000L,
        readTimeoutMs: Long = 20000L
    ): Observable<T> {
        val requestNumber = requestId.incrementAndGet()
        var url: URL? = null
        return try {
            url = makeURL(path, queryParameters)
            RxHttp.get(
                url,
                connectTimeoutMs,
                readTimeoutMs
            )
        } catch (ex: MalformedURLException) {
            Observable.error(HttpError.InvalidRequest(null))
        } catch (ex: URISyntaxException) {
            Observable.error(HttpError.InvalidRequest(null))
        }.doOnSubscribe { Timber.d("ASClient(): #$requestNumber SEND GET $url") }
            .doOnNext { Timber.d("ASClient(): #$requestNumber RECV '$it'") }
            .doOnError { Timber.d("ASClient(): #$requestNumber ERROR $it") }
            .map { APIParser.fromJson<T>(it, objectClass) }
    }

    /**
     * The map is encoded as a JSON request body, not a query string, so the URL is just the path.
     * For example, requestIPToken's map of "sid" and "buildnum" travels in the body.
     */
    fun <T> post(
        path: String,
        objectClass: Class<T>,
        queryParameters: Map<String, *>
    ): Observable<T> {
        // Encoding happens at call time, before any subscription, so an encoding exception is
        // thrown to the caller.
        val body = QueryParameterEncoder.encodeJsonBody(queryParameters)
        return post(path = path, objectClass = objectClass, body = body)
    }

    /**
     * The log line includes the full body, so every field sent in a POST appears in debug logs.
     */
    fun <T> post(path: String, objectClass: Class<T>, body: String): Observable<T> {
        val requestNumber = requestId.incrementAndGet()
        var url: String? = null
        return try {
            // Kept as a String because this RxHttp.post call takes the URL as text.
            url = makeURL(path).toString()
            RxHttp.post(url, body)
        } catch (ex: MalformedURLException) {
            Observable.error(HttpError.InvalidRequest(null))
        } catch (ex: URISyntaxException) {
            Observable.error(HttpError.InvalidRequest(null))
        }.doOnSubscribe {
            Timber.d("ASClient(): #$requestNumber SEND POST " +
                "$url body='$body'")
        }
            .doOnNext { Timber.d("ASClient(): #$requestNumber RECV '$it'") }
            .doOnError { Timber.d("ASClient(): #$requestNumber ERROR $it") }
            .map { APIParser.fromJson<T>(it, objectClass) }
    }

    /**
     * Any exception is rethrown as RuntimeException. Because this runs in property initializers, a
     * malformed URL, including one from the system property, makes initialization of ASClient
     * itself fail.
     */
    private fun staticCreateURL(url: String): URL = try {
        URL(url)
    } catch (ex: Exception) {
        throw RuntimeException(ex)
    }

}
