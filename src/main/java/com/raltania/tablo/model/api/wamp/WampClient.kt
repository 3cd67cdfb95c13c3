package com.raltania.tablo.model.api.wamp

import com.raltania.rx.transformers.retry.BackoffStrategy
import com.raltania.rx.transformers.retry.RetryState
import com.raltania.tablo.model.api.APIClientInfo
import com.raltania.tablo.model.api.wamp.WampSession.ConnectionState
import com.raltania.tablo.model.api.wamp.WampSession.ConnectionState.Closed
import com.raltania.tablo.model.api.wamp.WampSession.ConnectionState.Failed
import com.raltania.tablo.model.http.UserAgentInterceptor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import timber.log.Timber

/**
 * Creates [WampSession] connections to Tablo servers
 *
 */
class WampClient(private val clientInfo: ClientInfo) {

    /**
     * Copies the default APIClientInfo fields into this client's own ClientInfo type.
     */
    constructor() : this(APIClientInfo.createDefault().let { client ->
        ClientInfo(
            client.clientType,
            client.clientVersion,
            client.clientBuild,
            client.deviceName
        )
    })

    /**
     * Delays start at 500 ms and double on each retry, capped at 30 s (500, 1000, 2000, ...), for
     * at most RECONNECT_ATTEMPT_LIMIT attempts.
     */
    private fun makeDefaultRetryState(): RetryState = RetryState.makeRetryState(
        BackoffStrategy.exponential(500L, 2.0, 30000L),
        RECONNECT_ATTEMPT_LIMIT
    )

    /**
     * Creates a new session for the server at [hostAddress]
     *
     * @param hostAddress The server's address
     * @param port The server's port
     * @param autoReconnectOnFailure Indicates whether a failed [WampSession] should automatically
     * start a new session. The new session will have retry logic with the supplied [retryState]
     * until the limit is reached, or a new connection is established.
     * @param retryState the initial retry state to use for the exponential backoff
     * @return An observable emitting the new WampSession, followed by any reconnected sessions
     */
    @JvmOverloads
    fun createSession(hostAddress: String, port: Int, autoReconnectOnFailure: Boolean = true,
                      retryState: RetryState? = makeDefaultRetryState()): Observable<WampSession> {
        // Only the first connection attempt can error here; a failed reconnect attempt is retried
        // until the retry limit is reached.
        return createSessionInternal(hostAddress, port).flatMapObservable { session ->
            if (!autoReconnectOnFailure) {
                Observable.just(session)
            } else {
                // Emit the session first, then any sessions created by reconnecting after it fails
                Observable.concat(
                    Observable.just(session),
                    reconnectOnFailure(hostAddress, port, session, retryState)
                )
            }
        }
    }

    private fun reconnectOnFailure(hostAddress: String, port: Int, session: WampSession, retryState: RetryState?): Observable<WampSession> {
        // Reacts only to the first terminal state; take(1) ends the stream so one failure never
        // triggers more than one reconnect.
        return session.state
            .filter { state -> state is Closed || state is Failed }
            .takeUntil { state ->  state is Closed || state is Failed }
            .take(1)
            .switchMap { state ->
                if (shouldAttemptReconnectForState(state) && retryState != null) {
                    // A null retryState disables reconnecting even when autoReconnectOnFailure is
                    // true.
                    Timber.d("reconnectOnFailure() reconnecting after delay=${retryState.getDelayMillis()}")

                    Observable.timer(retryState.getDelayMillis(), TimeUnit.MILLISECONDS)
                        .take(1)
                        .switchMap {
                            // Recursive: the new session gets the next retry state and watches for
                            // its own failure in turn, so emitted sessions chain until retries run
                            // out.
                            createSession(hostAddress, port, retryState = retryState.nextState())
                                .onErrorResumeNext { retryAfterConnectError(hostAddress, port, retryState.nextState()) }
                        }
                } else {
                    Timber.d("reconnectOnFailure() out of retries")
                    Observable.empty<WampSession>()
                }
            }
    }

    private fun retryAfterConnectError(hostAddress: String, port: Int, retryState: RetryState?): Observable<WampSession> {
        if (retryState == null) return Observable.empty()
        return Observable.timer(retryState.getDelayMillis(), TimeUnit.MILLISECONDS)
            .switchMap {
                createSession(hostAddress, port, retryState = retryState.nextState())
                    .onErrorResumeNext { retryAfterConnectError(hostAddress, port, retryState.nextState()) }
            }
    }

    private fun shouldAttemptReconnectForState(state: ConnectionState): Boolean {
        // Any Failed state retries, but a Closed state retries only for close code 4001; other
        // closes end the stream.
        return state is Failed || (state is Closed && state.code == WampSession.CLOSE_CODE_SESSION_DISCONNECTED_SHOULD_RECONNECT)
    }

    private fun createSessionInternal(hostAddress: String, port: Int): Single<WampSession> {
        return Single.create<WampSession> { emitter ->
            val client = OkHttpClient.Builder()
                // Add a network interceptor to send user-agent header
                .addNetworkInterceptor(UserAgentInterceptor())
                .build()
            val request = Request.Builder()
                .url("ws://$hostAddress:$port")
                .addHeader("Sec-WebSocket-Protocol", "slipstream")
                .build()

            // The delegate is created before the socket so it can later be handed to the
            // WampSession and keep receiving events.
            val delegate = WampSession.ListenerDelegate()
            val settled = AtomicBoolean(false)
            delegate.addListener(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // This one-shot listener removes itself, so later opens or failures on the
                    // session never reach this emitter again.
                    delegate.removeListener(this)
                    if (!settled.compareAndSet(false, true)) {
                        webSocket.cancel()
                        return
                    }
                    val session = WampSession(clientInfo, webSocket, delegate)
                    // The session must exist before onOpen is forwarded, so its own listeners see
                    // the open event.
                    delegate.onOpen(webSocket, response)
                    emitter.onSuccess(session)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    delegate.removeListener(this)
                    emitter.tryOnError(ConnectionError(hostAddress, port, t))
                }
            })

            // Connects asynchronously; the Single completes only from the listener callbacks
            // above.
            val webSocket = client.newWebSocket(request, delegate)
            emitter.setCancellable {
                if (settled.compareAndSet(false, true)) webSocket.cancel()
            }
        }
    }

    /**
     * Some basic information about the client
     *
     * @property clientType A string indicating the client type
     * @property clientVersion A string indicating the client version
     * @property clientBuild A number indicating the client build
     * @property deviceName The name of the device the client's running on
     */
    data class ClientInfo(val clientType: String, val clientVersion: String, val clientBuild: Int,
                          val deviceName: String? = null)

    /**
     * Indicates a failure to connect to the server at the given [hostAddress] and [port]
     */
    class ConnectionError(val hostAddress: String, val port: Int, cause: Throwable? = null)
        : RuntimeException("Failed to establish WebSocket connection to ws://$hostAddress:$port", cause)

    companion object {
        private const val RECONNECT_ATTEMPT_LIMIT = 3
    }
}
