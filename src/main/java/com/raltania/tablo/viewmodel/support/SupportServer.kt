/*
 * Runs a small Ktor/Netty HTTP server on the device loopback address, port 8889, that exposes two
 * POST support endpoints: one uploads logs and one injects pairing data. Callers attach a handler
 * to each endpoint that returns a Single<Response>. Each request goes from the route through
 * handleRequest, which looks up the handler, to respondSingle, which blocks on the Single and
 * writes the result. Gson turns the result into a JSON object with a "result" or "error" key.
 * start() always calls stop() first, and lastRequestTimeMs is shared between the request path and
 * the idle timer, which shuts the server down after 72 hours without requests.
 */
package com.raltania.tablo.viewmodel.support

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonSerializer
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.kotlin.extensions.time.hoursToMillis
import com.raltania.tablo.model.pairing.PairingManager
import io.ktor.application.ApplicationCall
import io.ktor.application.install
import io.ktor.config.ApplicationConfigurationException
import io.ktor.features.ContentNegotiation
import io.ktor.gson.gson
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.request.receive
import io.ktor.response.responseType
import io.ktor.routing.Routing
import io.ktor.routing.get
import io.ktor.routing.post
import io.ktor.routing.routing
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.reflect.typeOf

class SupportServer {
    data class Endpoint(val path: String, val method: HttpMethod = HttpMethod.Get)

        /**
         * Response is the only shape handlers return; its serializer produces a single-key JSON
         * object, for example ErrorResponse("x") becomes {"error":"x"}.
         */
        sealed class Response {
        data class SuccessResponse(val result: Any) : Response()
        data class ErrorResponse(val error: String) : Response()
       companion object {
            /**
             * The success payload goes through context.serialize, so nested types such as
             * UploadResult are written with their own registered adapters.
             */
            val serializer = JsonSerializer<Response> { responseToken, type, context ->
                 val payloadToken = JsonObject().also {
                     when (responseToken) {
                         is SuccessResponse -> it.add("result", context.serialize(responseToken.result))
                         is ErrorResponse -> it.addProperty("error", responseToken.error)
                     }

                }
                payloadToken
            }
        }
    }

    companion object {
        private const val LISTEN_PORT = 8889

        /**
         * This value is used both as the timer period and as the idle threshold.
         */
        private val SERVER_IDLE_TIMEOUT = 72.hoursToMillis()

        private val ENDPOINT_ENABLE_UPLOAD_LOGS =
            Endpoint("/support/uploadlogs", HttpMethod.Post)
        private val ENDPOINT_INJECT_PAIRING_DATA =
            Endpoint("/support/pair", HttpMethod.Post)

        /**
         * Only endpoints in this list get routes, so a handler registered for any other Endpoint
         * is never reached.
         */
        private val ALL_ENDPOINTS: List<Endpoint> = listOf(
            ENDPOINT_ENABLE_UPLOAD_LOGS,
            ENDPOINT_INJECT_PAIRING_DATA
        )
    }

    private var server: ApplicationEngine? = null

    private var disposable: CompositeDisposable? = null

    private var startTimeMs: Long? = null
    private var lastRequestTimeMs: Long? = null

    /**
     * This is false after stop(), because disposable is then null.
     */
    val isRunning: Boolean
        get() = disposable?.isDisposed == false

    @Throws(ApplicationConfigurationException::class, IOException::class, InterruptedException::class)
    fun start(): Disposable = synchronized(this) {
        // Stopping first frees the fixed port and the old timer before a new engine binds.
        stop()

        createHttpServer().also {
            // With wait = false this returns at once instead of blocking the caller until
            // shutdown.
            it.start(wait = false)
            server = it
            startTimeMs = System.currentTimeMillis()
        }

        // The returned disposable is the same instance stored in the field, so disposing it
        // cancels the idle timer and makes isRunning false.
        compositeDisposable {
            +bindIdleTimeout()
        }.also {
            disposable = it
        }
    }

    fun stop() = synchronized(this) {
        disposable?.dispose()
        disposable = null

        // This gives a 100 ms grace period and a 500 ms hard timeout for shutdown.
        server?.stop(100, 500)
        server = null

        startTimeMs = null
        lastRequestTimeMs = null
    }

    private fun bindIdleTimeout(): Disposable {
        // Because the poll period equals the threshold, shutdown can lag. If a request arrives at
        // 10 h, the first tick at 72 h sees 62 h idle, so the server stops only at the 144 h tick.
        return Observable.interval(SERVER_IDLE_TIMEOUT, TimeUnit.MILLISECONDS)
            .toFlowable(BackpressureStrategy.LATEST)
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                // Idle time is measured from the last request, or from startup if none arrived
                val startTime = startTimeMs ?: 0L
                val lastRequestTime = lastRequestTimeMs ?: startTime

                // The value is clamped so that a wall clock moved backwards cannot produce a
                // negative idle time.
                val idleTime = (System.currentTimeMillis() - lastRequestTime).coerceAtLeast(0)
                if (idleTime >= SERVER_IDLE_TIMEOUT) {
                    stop()
                }
            }
    }

    /**
     * The map is keyed by Endpoint data-class equality, meaning path plus method.
     */
    private val requestHandlers = mutableMapOf<Endpoint, (suspend (ApplicationCall) -> Single<Response>)>()

    /**
     * Registering again for the same endpoint replaces the earlier handler.
     */
    fun registerRequestHandler(endpoint: Endpoint, handler: suspend (ApplicationCall) -> Single<Response>) {
        requestHandlers[endpoint] = handler
    }

    fun unregisterRequestHandler(endpoint: Endpoint) {
        requestHandlers.remove(endpoint)
    }

    fun clearRequestHandlers() {
        requestHandlers.clear()
    }

    @Throws(ApplicationConfigurationException::class, IOException::class)
    private fun createHttpServer(): ApplicationEngine {
        return embeddedServer(factory = Netty, port = LISTEN_PORT, host = "127.0.0.1") {
            routing {
                install(ContentNegotiation) {
                    gson {
                        setPrettyPrinting()
                        // These adapters let Response and UploadResult serialize and let
                        // PairingInfo be parsed from request bodies.
                        registerTypeAdapter(LogFileUploader.UploadResult::class.java, LogFileUploader.UploadResult.serializer)
                        registerTypeAdapter(Response::class.java, Response.serializer)
                        registerTypeAdapter(PairingManager.PairingInfo::class.java, PairingManager.PairingInfo.deserializer)
                    }
                }

                configureEndpoints(this)
            }
        }
    }

    private suspend fun handleRequest(call: ApplicationCall, endpoint: Endpoint) {
        val handler = requestHandlers[endpoint]
        // A routed endpoint with no handler answers 403 with an empty body and does not refresh
        // lastRequestTimeMs.
        if (handler == null) {
            call.response.status(HttpStatusCode.Forbidden)
            call.response.pipeline.execute(call, "")
            return
        }

        // The handler is a suspend function and may read the request body before it builds the
        // Single, so parse failures escape here instead of becoming an ErrorResponse.
        val responseToken: Single<Response> = handler(call)

        respondSingle(call, responseToken)
    }

    @OptIn(io.ktor.util.InternalAPI::class)
    private suspend fun respondSingle(call: ApplicationCall, responseToken: Single<Response>) {
        // The time is stamped before waiting, so idle time counts from when the request was
        // handled, not when it finished.
        lastRequestTimeMs = System.currentTimeMillis()

        // blockingGet holds the calling thread until the Single finishes. Errors become JSON, for
        // example an IOException("timeout") with no cause gives "Error: java.io.IOException:
        // timeout".
        val payload: Any =
            responseToken.onErrorReturn { e ->
                Response.ErrorResponse("Error: " + e + if (e.cause != null) ", cause: ${e.cause}" else "")
            }.blockingGet()

        // Declaring the type as Response lets content negotiation pick Gson with the Response
        // adapter.
        if (payload !is OutgoingContent && payload !is String && payload !is ByteArray) {
            try {
                call.response.responseType = typeOf<Response>()
            } catch (t: Throwable) {
                // failures setting the response type are ignored
            }
        }

        call.response.pipeline.execute(call, payload)
    }

    private fun configureEndpoints(routing: Routing) {
        ALL_ENDPOINTS.forEach { endpoint ->
            when(endpoint.method) {
                HttpMethod.Get -> routing.get(endpoint.path) {
                    handleRequest(this.context, endpoint)
                }

                HttpMethod.Post -> routing.post(endpoint.path) {
                    handleRequest(this.context, endpoint)
                }

                else -> {

                }
            }
        }
    }


    @JvmOverloads
    fun registerUploadLogsHandler(context: Context, shutdownServerOnSuccess: Boolean = false) {
        registerRequestHandler(ENDPOINT_ENABLE_UPLOAD_LOGS) { call ->
            val debugEventId = "SID_000000000000"

            // defer builds the uploader only when respondSingle subscribes through blockingGet.
            Single.defer<Response> {
                LogFileUploader(context).uploadLogs(
                    context = context,
                    serverID = debugEventId,
                    uploadID = (call.request.queryParameters["id"] ?: UUID.randomUUID().toString())
                ).map { result ->
                    Response.SuccessResponse(result)
                }
            }.doOnSuccess {
                if (shutdownServerOnSuccess) {
                    // The 5-second delay on the main looper lets the response reach the client
                    // before stop() tears the server down.
                    Handler(Looper.getMainLooper()).postDelayed({
                        this.stop()
                    }, 5000)
                }
            }
        }
    }

    fun unregisterUploadLogsHandler() {
        unregisterRequestHandler(ENDPOINT_ENABLE_UPLOAD_LOGS)
    }

    @JvmOverloads
    fun registerInjectPairingDataHandler(pairingManager: PairingManager, shutdownServerOnSuccess: Boolean = false) {
        registerRequestHandler(ENDPOINT_INJECT_PAIRING_DATA) { call ->
            val pairingInfo = call.receive<PairingManager.PairingInfo.WampPaired>()
            pairingManager.savePairingInfoForTabloAsync(pairingInfo)
                .andThen(Single.just<Response>(Response.SuccessResponse("success")))
                .doOnSuccess {
                    if (shutdownServerOnSuccess) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            this.stop()
                        }, 5000)
                    }
                }
        }
    }

    fun unregisterInjectPairingDataHandler() {
        unregisterRequestHandler(ENDPOINT_INJECT_PAIRING_DATA)
    }
}
