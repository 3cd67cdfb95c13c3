/*
 * Opens OkHttp WebSocket connections, wraps each opened socket in a session built by the subclass,
 * and can keep replacing sessions after they fail. openSession emits the first session. When
 * auto-reconnect is on, it then watches that session's state, waits the RetryState delay, opens a
 * replacement and watches it with the following RetryState. The retry state advances on every
 * reconnect, even a successful one, so one openSession call shares a single retry budget across
 * its whole chain of sessions. The stream completes on a non-retryable close, and ends with an
 * error once no state remains or the error is not a ConnectionError.
 */
package com.raltania.websocketapi

import com.raltania.rx.transformers.retry.BackoffStrategy
import com.raltania.rx.transformers.retry.RetryState

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Predicate

import java.net.URI
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import timber.log.Timber

abstract class WebSocketClient<TSession : WebSocketSession> {

    /**
     * Opens a new WebSocket session to the given URI.
     *
     * On connection failure, or on a close with code 4001, this client will attempt to automatically reconnect the
     * session if [autoReconnectOnFailure] is enabled, using [retryState] to determine the delay to wait before the
     * next connection attempt.
     */
    @JvmOverloads
    fun openSession(
        uri: URI,
        headers: Headers = Headers.Builder().build(),
        autoReconnectOnFailure: Boolean = true,
        retryState: RetryState? = makeDefaultRetryState()
    ): Observable<TSession> {
        // Only failures after the first session has opened are retried. If the first connection
        // attempt fails, the returned Observable errors with ConnectionError without consulting
        // retryState.
        return openSessionInternal(uri, headers).flatMapObservable { session ->
            if (autoReconnectOnFailure) {
                // concat subscribes to the reconnect stream only after just(session) has emitted
                // and completed, so subscribers receive the session before its state is watched.
                Observable.concat(
                    Observable.just(session),
                    // start retryers on a fresh connection
                    reconnectOnFailure(uri, headers, session, retryState)
                )
            } else {
                Observable.just(session)
            }
        }
    }

    /**
     * Emitted only when the socket fails before opening. reconnectAfterDelay retries only this
     * error type, so any other error ends the reconnect chain.
     */
    class ConnectionError(
        val uri: URI,
        val headers: Headers,
        cause: Throwable? = null
    ) : RuntimeException("Failed to establish WebSocket connection to $uri", cause)

    /**
     * Reacts only to the first Failed or Closed state of this one session; earlier states are
     * ignored. If the state stream completes without one, this completes empty.
     */
    private fun reconnectOnFailure(
        uri: URI,
        headers: Headers = Headers.Builder().build(),
        session: WebSocketSession,
        retryState: RetryState?
    ): Observable<TSession> {
        return session.state
            .filter { state ->
                // semantically relevant failure states
                state is WebSocketSession.ConnectionState.Failed ||
                    state is WebSocketSession.ConnectionState.Closed
            }
            .takeUntil(Predicate { state ->
                // any failure cause triggers termination condition
                state is WebSocketSession.ConnectionState.Failed ||
                    state is WebSocketSession.ConnectionState.Closed
            })
            // only respond to the first close/failure of the current connection
            .take(1L)
            .switchMap { connectionState ->
                when {
                    // The else branch covers both a null retryState and a state rejected by
                    // shouldAttemptReconnectForState, such as a Closed with another code; either
                    // way the empty result ends the enclosing concat.
                    shouldAttemptReconnectForState(connectionState) && retryState != null -> {
                        Timber.d("reconnectOnFailure() reconnecting after delay=${retryState.delayMillis}")
                        reconnectAfterDelay(uri, headers, retryState)
                    }
                    else -> {
                        Timber.d("reconnectOnFailure() out of retries")
                        Observable.empty()
                    }
                }
            }
    }

    private fun reconnectAfterDelay(uri: URI, headers: Headers, retryState: RetryState): Observable<TSession> {
        // Computed before the delay so the success path and the failure path use the same
        // following state. With states A then B: A's attempt fails, then B's delay is waited; if
        // B's attempt also fails and B.nextState() is null, the error is emitted.
        val nextState = retryState.nextState()
        // The wait uses the current state's delayMillis, not the next state's.
        return Single.timer(retryState.delayMillis, TimeUnit.MILLISECONDS)
            .flatMap { openSessionInternal(uri, headers) }
            .map<Observable<TSession>> { session ->
                Observable.concat(Observable.just(session), reconnectOnFailure(uri, headers, session, nextState))
            }
            .onErrorReturn { error ->
                if (error is ConnectionError && nextState != null) {
                    reconnectAfterDelay(uri, headers, nextState)
                } else {
                    // Reaches openSession's subscriber as onError, ending the session stream.
                    Observable.error(error)
                }
            }
            .flatMapObservable { it }
    }

    private fun shouldAttemptReconnectForState(state: WebSocketSession.ConnectionState): Boolean {
        return when {
            // any failure triggers a reconnect
            state is WebSocketSession.ConnectionState.Failed -> true
            // a close only triggers a reconnect when its code is 4001
            state is WebSocketSession.ConnectionState.Closed && state.code == WebSocketSession.CLOSE_CODE_SESSION_DISCONNECTED_SHOULD_RECONNECT -> true
            else -> false
        }
    }

    /**
     * Builds a new OkHttpClient for every attempt. The Single resolves on whichever of open or
     * failure OkHttp reports first.
     */
    private fun openSessionInternal(uri: URI, headers: Headers): Single<TSession> {
        return Single.create<TSession> { emitter ->
            val client = OkHttpClient.Builder().build()
            val request = Request.Builder()
                .url(uri.toString())
                .headers(headers)
                .build()
            // The composite listener is passed to both OkHttp and the session, so the session can
            // attach listeners after the socket exists.
            val listener = CompositeWebSocketListener()
            val opened = AtomicBoolean(false)
            // Added before newWebSocket so no early event is missed. It only bridges the first
            // open or failure into the Single, then removes itself so later events reach only the
            // session's listeners.
            listener.addListener(object : WebSocketListener() {
                // The session is created before the open event is forwarded, so listeners it
                // registers on the composite still receive this onOpen.
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // remove listener
                    listener.removeListener(this)
                    // create session
                    val session = onCreateSession(uri, webSocket, listener)
                    // forward open event to the remaining listeners
                    listener.onOpen(webSocket, response)
                    // Set before onSuccess because onSuccess disposes the emitter, which runs the
                    // cancellable. With opened already true, that cancellable leaves the live
                    // socket to the session.
                    opened.set(true)
                    // emit
                    emitter.onSuccess(session)
                }

                override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                    // remove listener
                    listener.removeListener(this)
                    // on open never received - emit error
                    emitter.onError(ConnectionError(uri, headers, throwable))
                }
            })
            // connection failure will come through the listener
            val webSocket = client.newWebSocket(request, listener)
            // Disposing before open, for example unsubscribing during a reconnect delay's connect,
            // cancels the pending socket. After open, disposal never touches it.
            emitter.setCancellable { if (!opened.get()) webSocket.cancel() }
        }
    }

    /**
     * Default argument expressions are evaluated per call, so each openSession call without a
     * retryState gets a fresh budget limited by DEFAULT_RECONNECT_ATTEMPT_LIMIT.
     */
    private fun makeDefaultRetryState(): RetryState {
        return RetryState.makeRetryState(
            BackoffStrategy.exponential(
                500L,
                2.0,
                30_000L
            ),
            DEFAULT_RECONNECT_ATTEMPT_LIMIT
        )
    }

    /**
     * Called inside onOpen, before the open event is forwarded. The subclass can attach its own
     * listeners to socketListener there and receive that onOpen and all later events.
     */
    protected abstract fun onCreateSession(
        uri: URI,
        socket: WebSocket,
        socketListener: CompositeWebSocketListener
    ): TSession

    companion object {

        // constants
        private const val DEFAULT_RECONNECT_ATTEMPT_LIMIT = 3
    }
}
