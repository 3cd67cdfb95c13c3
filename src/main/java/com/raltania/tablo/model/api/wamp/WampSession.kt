package com.raltania.tablo.model.api.wamp

import com.raltania.tablo.analytics.Analytics
import com.raltania.tablo.analytics.events.WampCallFailedEvent
import com.raltania.tablo.analytics.events.WampConnectionDroppedEvent
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.exceptions.api.ClosedException
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.io.IOException
import java.net.URI
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import timber.log.Timber

/**
 * Represents a WAMP session with a server, via an open WebSocket.
 *
 */
class WampSession(
        val clientInfo: WampClient.ClientInfo,
        private val socket: WebSocket,
        private val listenerDelegate: ListenerDelegate,
        private val idGenerator: WampCallIDGenerator = DefaultWampCallIDGenerator()
) {
    sealed class ConnectionState {
        object Opening : ConnectionState()
        data class Open(val sessionID: String, val protocolVersion: Int, val serverIdentifier: String): ConnectionState()
        data class Closing(val code: Int, val reason: String) : ConnectionState()
        data class Closed(val code: Int, val reason: String) : ConnectionState()
        data class Failed(val error: Throwable, val response: Response? = null) : ConnectionState()
    }

    /**
     * startTime defaults to the creation time in milliseconds and is not read by the shown code.
     * The default subject holds at most one result for the caller waiting in call.
     */
    data class WampRequest(val callID: String, val message: WampMessage, val responseSubject: BehaviorSubject<WampMessage.CallResult> = BehaviorSubject.create(), val startTime: Long = System.currentTimeMillis())
    class CallError(val request: WampRequest, val error: WampMessage.CallError) : RuntimeException("Error performing call=$request, error=$error")
    class WampSessionClosedError(val request: WampRequest) : RuntimeException("WAMP Session was closed. Call could not complete: $request")

    companion object {
        const val CLOSE_CODE_NORMAL = 1000

        const val CLOSE_CODE_PROTOCOL_ERROR = 1002

        /**
         * Close code used when the client needs to reconnect
         */
        const val CLOSE_CODE_SESSION_DISCONNECTED_SHOULD_RECONNECT = 4001

        /**
         * Default timeout for RPC calls, in milliseconds
         */
        private const val DEFAULT_CALL_TIMEOUT_MS = 30_000L
    }

    /**
     * An internal state tracker for this session. It represents the most current known connection state
     * and provides an observable that can be subscribed to for updates
     */
    private val _state = BehaviorSubject.create<ConnectionState>()
    /**
     * New subscribers receive the latest state at once, or nothing until the first state is
     * emitted. Opening is never emitted here.
     */
    val state: Observable<ConnectionState> get() = _state

    /**
     * A tracking data structure for all in-flight calls submitted to the server and have been sent over the network.
     *
     * This requires a thread lock on access in order to prevent concurrency issues with rx threads.
     */
    private val inFlightCallRequests = TreeMap<String, WampRequest>()

    /**
     * A thread to process call requests
     */
    private val callExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * A thread scheduler for making RPC calls
     */
    private val callScheduler = Schedulers.from(callExecutor)

    /**
     * A queue of messages to be processed, and a thread to process them
     */
    private val incomingMessageQueue = LinkedBlockingQueue<WampMessage>()
    private val messageProcessorExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Internal OkHttp WebSocketListener that is added to the listener delegate.
     * Used to manage reading server messages and managing sessions.
     */
    private val listener = object : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            Timber.d("onOpen(webSocket=$webSocket, response=$response)")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Timber.d("onFailure(webSocket=$webSocket, t=$t, response=$response)")
            // Failed is pushed as a state, not as an onError, so the state stream keeps running
            // and a later Closed can still follow.
            _state.onNext(ConnectionState.Failed(t, response))
            Analytics.getInstance().logEvent(WampConnectionDroppedEvent())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            _state.onNext(ConnectionState.Closing(code, reason))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text frames are parsed on the socket thread but handled on the message-processor
            // thread, keeping that thread free of result and state handling.
            val wampMessage = APIParser.fromJson(text, WampMessage::class.java)
            incomingMessageQueue.add(wampMessage)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames are only logged; the session handles text frames only.
            Timber.d("onMessage(webSocket=$webSocket, bytes=$bytes)")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Timber.d("onClosed(webSocket=$webSocket, code=$code, reason=$reason)")
            _state.onNext(ConnectionState.Closed(code, reason))
        }
    }

    init {
        // first, add our own internal listener delegate to the delegate set.
        // and start the thread to receive messages
        listenerDelegate.addListener(listener)
        // The listener is registered before the processor starts; messages that arrive first stay
        // queued until the processor takes them.
        startMessageProcessor()
    }

    /**
     * Shuts down the session, any sockets, request queues etc.
     */
    fun shutdown(): Completable {
        return Completable.fromRunnable {
            // shutdownNow interrupts the processor thread, so it leaves take() and ends its loop.
            messageProcessorExecutor.shutdownNow()
            callExecutor.shutdown()
            // Every in-flight call is failed with WampSessionClosedError under the same lock that
            // call and the message processor use, so no entry is added or removed mid-iteration.
            // Calls already waiting see the error rather than a timeout.
            synchronized(inFlightCallRequests) {
                inFlightCallRequests.values.forEach { req->
                    req.responseSubject.onError(WampSessionClosedError(req))
                }
                inFlightCallRequests.clear()
            }
        }
    }

    /**
     * Disconnects this wamp session using the given close code and reason
     *
     */
    @JvmOverloads
    fun disconnect(code: Int = CLOSE_CODE_NORMAL, reason: String = "Normal Disconnect"): Completable {
        return Completable.fromRunnable {
            // Closing is requested before shutdown runs, so in-flight calls are failed even if the
            // server never answers the close handshake.
            socket.close(code, reason)
        }
            .subscribeOn(AndroidSchedulers.mainThread())    // close the socket on the main thread
            .andThen(shutdown())
    }


    /**
     * Performs a WAMP call against the server via this session
     *
     * @param procedureUri the WAMP URI for the procedure you wish to call
     * @param args optional call arguments, or null if no args
     * @return a Single that can be subscribed to for the CallResult response
     */
    internal fun call(procedureUri: URI, args: Any? = null) : Single<WampMessage.CallResult> {
        return Single.create<WampRequest> { emitter ->

            val callID = idGenerator.nextCallID()

            // create our request and message
            val request = WampRequest(callID, WampMessage.Call(callID, procedureUri, args))

            // serialize message to JSON and send over the network
            val json = APIParser.createGson().toJson(request.message)
            Timber.d("sending(): json = $json")
            if (!socket.send(json)) {
                // The hasValue check guards only the Closed test; the Failed test reads value
                // directly and is false when no state has been emitted yet. Either terminal state
                // maps to ClosedException, which the later doOnError skips for analytics; any
                // other send failure becomes an IOException.
                if ((_state.hasValue() && _state.value is ConnectionState.Closed) || _state.value is ConnectionState.Failed) {
                    emitter.onError(ClosedException())
                } else {
                    emitter.onError(IOException("Failed to send WAMP message: $json"))
                }
                return@create
            }
            // lock and save the request in our "inFlightCallRequests" data structure since we sent over the network
            synchronized(inFlightCallRequests) {
                // The request is registered only after socket.send succeeds, so a failed send
                // never leaves an entry behind. A reply can reach the message processor before
                // this insert runs; it then finds no entry, is logged as unknown and the call
                // times out after DEFAULT_CALL_TIMEOUT_MS.
                inFlightCallRequests[callID] = request
            }
            emitter.onSuccess(request)

        }.subscribeOn(callScheduler) // do our work on our call scheduler
                .flatMap { request ->
                    // after sending we want to wait for a response from the server
                    request.responseSubject
                            .firstOrError()
                            .timeout(DEFAULT_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            .doOnError { e ->
                                // if the call timed out, remove the request object from the in-flight call queue
                                if (e is TimeoutException) {
                                    // Only a timeout removes the entry here. A CallError or
                                    // session shutdown has already removed it, and a late
                                    // CallResult for a removed ID is logged as unknown instead of
                                    // being delivered.
                                    synchronized(inFlightCallRequests) {
                                        inFlightCallRequests.remove(request.callID)
                                    }
                                }
                            }
                }
                .doOnError { e->
                    // a closed session is not reported as a failed call
                    if (e is ClosedException) {
                        // Returning skips analytics only for ClosedException; timeouts,
                        // IOExceptions, CallError and WampSessionClosedError are all logged as
                        // failed calls.
                        return@doOnError
                    }
                    Analytics.getInstance().logEvent(WampCallFailedEvent(procedureUri.toString(), e.toString()))
                }
    }

    /**
     * Generates an observable that can be executed when this websocket session reaches a specified
     * state. The provided generator function is used to produce the observable for the specified
     * state once it is reached.
     *
     * This is a way to set observable callbacks for a given state of this session in a one-off manner,
     * and waiting will not block.
     *
     * If the state is "skipped" somehow (e.g. the state is Open then Closed before subscribing to this,
     * then the returned observable will not be subscribed to.
     *
     * WARNING:
     * the provided observable will be subscribed to on the network thread.
     * As such, avoid any operations in the subscriptions that will block.
     * Re-route onto some other scheduler/executor if long-running/blocking ops are desired
     *
     */
    internal inline fun <reified S : ConnectionState, T> waitUntilState(
            timeoutMs: Long = Long.MAX_VALUE,
            noinline generator : (S) -> Observable<T>
    ) : Observable<T>  {

        val filteredState = state
                .filter { it is S } // filter for the desired state
                .map { it as S } // cast to state

        return filteredState
                .take(1) // take the first emission only
                .timeout(timeoutMs, TimeUnit.MILLISECONDS) // apply timeout
                .switchMap {
                    // switchMap after take(1) only ever has one inner observable, so nothing is
                    // switched away.
                    generator(it) // switchMap in the observable
                }
    }

    /**
     * Generates a single that can be executed when this websocket session reaches a specified
     * state. The provided generator function is used to produce the single for the specified
     * state once it is reached.
     *
     * This is a way to set callbacks for a given state of this session in a one-off manner,
     * and waiting will not block.
     *
     * If the state is "skipped" somehow (e.g. the state is Open then Closed before subscribing to this,
     * then the returned single will not be subscribed to.
     *
     * WARNING:
     * the provided observable will be subscribed to on the network thread.
     * As such, avoid any operations in the subscriptions that will block.
     * Re-route onto some other scheduler/executor if long-running/blocking ops are desired
     *
     */
    internal inline fun <reified S : ConnectionState, T> waitUntilStateSingle(
            timeoutMs: Long = Long.MAX_VALUE,
            noinline generator : (S) -> Single<T>
    ) : Single<T>  {

        val filteredState = state
                .filter { it is S } // filter for the desired state
                .map { it as S } // cast to state

        return filteredState
                .timeout(timeoutMs, TimeUnit.MILLISECONDS) // apply timeout
                .firstOrError()
                .flatMap {
                    generator(it) // flatMap in the single
                }
    }


    /**
     * Generates an observable that will be executed once this socket is Open
     *
     * WARNING:
     * the provided observable will be subscribed to on the network thread.
     * As such, avoid any operations in the subscriptions that will block.
     * Re-route onto some other scheduler/executor if long-running/blocking ops are desired
     */
    internal fun <T> waitUntilOpen(
            timeoutMs: Long = Long.MAX_VALUE,
            generator : (ConnectionState.Open) -> Observable<T>
    ) : Observable<T> {
        return waitUntilState(timeoutMs, generator)
    }

    /**
     * Generates a single that will be executed once this socket is Open
     *
     * WARNING:
     * the provided single will be subscribed to on the network thread.
     * As such, avoid any operations in the subscriptions that will block.
     * Re-route onto some other scheduler/executor if long-running/blocking ops are desired
     */
    internal fun <T> waitUntilOpenSingle(
            timeoutMs: Long = Long.MAX_VALUE,
            generator : (ConnectionState.Open) -> Single<T>
    ) : Single<T> {
        return waitUntilStateSingle(timeoutMs, generator)
    }


    /**
     * Starts the thread that runs messages from the [incomingMessageQueue]
     */
    private fun startMessageProcessor() {
        messageProcessorExecutor.submit {
            // The loop ends only when the thread's interrupt flag is set. Catching
            // InterruptedException from take() clears that flag, so an interrupt while waiting is
            // logged, the flag is set again and the loop ends.
            while(!Thread.interrupted()) {
                try {
                    // Messages are handled one at a time in arrival order on this single thread,
                    // so a Welcome is applied before any later result message.
                    val message = incomingMessageQueue.take()
                    processIncomingMessage(message)
                } catch (e: InterruptedException) {
                    Timber.w("startMessageProcessor(): thread interrupted")
                    Thread.currentThread().interrupt()
                }
            }
        }
    }

    /**
     * Primary internal handler for messages from the server.
     *
     * Handles WAMP messages for this session.
     *
     * This is for internal bookkeeping, etc.
     * External listeners can be subscribed to this WAMP connection via [listenerDelegate]
     */
    private fun processIncomingMessage(message: WampMessage) {
        Timber.d("processIncomingMessage(): message = $message")
        when (message) {
            is WampMessage.Welcome -> processWelcomeMessage(message)
            is WampMessage.CallResult -> processCallResult(message)
            is WampMessage.CallError -> processCallError(message)
            else -> Timber.w("processIncomingMessage(): Unhandled message = $message")
        }
    }

    /**
     * Processes the [WampMessage.Welcome] message from the server.
     */
    private fun processWelcomeMessage(message: WampMessage.Welcome) {
        // Open is emitted only on a Welcome message, never on the socket opening, so waitUntilOpen
        // waits for the WAMP handshake.
        _state.onNext(ConnectionState.Open(
                sessionID = message.sessionID,
                protocolVersion = message.protocolVersion,
                serverIdentifier = message.serverIdentifier
        ))
    }

    /**
     * Process a call result message
     */
    private fun processCallResult(result: WampMessage.CallResult) {
        // lock so we can remove from the in-flight request map

        // look up the pending request for this call and remove it from the in flight requests
        val request = synchronized(inFlightCallRequests) {
            // The entry is removed under the lock before the subject is signalled, so a result and
            // a timeout for the same call ID cannot both act on it.
            inFlightCallRequests.remove(result.callID)
        }

        if (request == null) {
            Timber.w("Got CallResult with unknown CallID. result = $result")
            return
        }

        // call the response observable with the result, and complete it
        request.responseSubject.onNext(result)
        // Completing after onNext lets firstOrError in call finish; any later signal to this
        // subject is ignored.
        request.responseSubject.onComplete()
    }

    /**
     * Processes a call error message
     *
     * Upon error, terminates the subscription
     */
    private fun processCallError(error: WampMessage.CallError) {
        // look up and remove the request from the in-flight map
        val request = synchronized(inFlightCallRequests) {
            // Removal under the lock means each call ID reaches only one terminal signal, whether
            // result, error, timeout or shutdown.
            inFlightCallRequests.remove(error.callID)
        }

        if (request == null) {
            Timber.w("Got CallError with unknown CallID. error = $error")
            return
        }

        // create an error object and call the response observable with it
        request.responseSubject.onError(CallError(request, error))
    }

    /**
     * A delegate that can be used to distribute events to a list of listeners
     *
     * NOTE: this does NOT do any thread-safety whatsoever, and is therefore NOT thread safe
     */
    class ListenerDelegate : WebSocketListener() {
        /**
         * Copy-on-write: the one-shot connect listener removes itself while an event is being
         * dispatched.
         */
        private val listeners = java.util.concurrent.CopyOnWriteArrayList<WebSocketListener>()

        fun addListener(listener: WebSocketListener) {
            // Duplicates are allowed; a listener added twice receives each event twice.
            listeners.add(listener)
        }

        fun removeListener(listener: WebSocketListener) {
            listeners.remove(listener)
        }

        fun clearListeners() {
            listeners.clear()
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            listeners.forEach {
                it.onOpen(webSocket = webSocket, response = response)
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            listeners.forEach {
                it.onFailure(webSocket = webSocket, t = t, response = response)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            listeners.forEach {
                it.onClosing(webSocket = webSocket, code = code, reason = reason)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            listeners.forEach {
                it.onMessage(webSocket = webSocket, text = text)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            listeners.forEach {
                it.onMessage(webSocket = webSocket, bytes = bytes)
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            listeners.forEach {
                it.onClosed(webSocket = webSocket, code = code, reason = reason)
            }
        }
    }

}
