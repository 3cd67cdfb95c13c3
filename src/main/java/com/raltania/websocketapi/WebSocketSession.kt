package com.raltania.websocketapi

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import timber.log.Timber
import java.io.IOException
import java.net.URI
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Manages a connection to an RPC-over-WebSocket endpoint.
 *
 * Can be subclassed to customize connection state handling and message processing.
 */
open class WebSocketSession(
    private val uri: URI,
    private val socket: WebSocket,
    private val socketListener: CompositeWebSocketListener,
    private val messageAdapter: MessageAdapter
) {

  /**
   * Adapts the high-level [WebSocketMessage] into and out of ByteString or String contents.
   */
  interface MessageAdapter {

    /**
     * Converts from the raw socket contents into the higher-level [WebSocketMessage] representation
     */
    fun fromString(contents: String): WebSocketMessage

    /**
     * Converts from the raw socket contents into the higher-level [WebSocketMessage] representation
     */
    fun fromByteString(contents: ByteString): WebSocketMessage

    /**
     * Serializes the structured [WebSocketMessage] into a raw String for the socket
     */
    fun toString(message: WebSocketMessage): String

    /**
     * Serializes the structured [WebSocketMessage] for binary transmission
     */
    fun toByteString(message: WebSocketMessage): ByteString

  }

  /**
   * Represents the current state of the connection to the remote WebSocket server.
   */
  sealed class ConnectionState {

    /**
     * Indicates that we are attempting to establish the connection, but have not received
     * success or failure.
     */
    object Opening : ConnectionState()

    /**
     * Indicates that the socket is connected and ready for communication.
     */
    data class Open(
        /**
         * The session ID for this connection.
         */
        val sessionID: String,

        /**
         * The protocol version for this connection
         */
        val protocolVersion: Int,

        /**
         * A string identifying the server for this connection.
         */
        val serverIdentifier: String
    ) : ConnectionState()

    /**
     * Indicates that the socket is in the process of closing
     */
    data class Closing(val code: Int, val reason: String) : ConnectionState()

    /**
     * Indicates that the connection to the server has closed.
     */
    data class Closed(val code: Int, val reason: String) : ConnectionState()

    /**
     * Indicates a terminal error to the connection, and includes the causing error.
     */
    data class Failed(val error: Throwable, val response: Response? = null) : ConnectionState()

  }

  companion object {

    /**
     * Code that represents a "normal" close request back to the server
     */
    const val CLOSE_CODE_NORMAL = 1000

    /**
     * Code that represents a protocol error back to the server
     */
    const val CLOSE_CODE_PROTOCOL_ERROR = 1002

    /**
     * Code that represents that the session was disconnected and a new connection should be established
     */
    const val CLOSE_CODE_SESSION_DISCONNECTED_SHOULD_RECONNECT = 4001

    private const val DEFAULT_CALL_TIMEOUT_MS = 30_000L
  }

  /**
   * Lazy so a subclass override of onCreateInitialConnectionState runs after the subclass is fully
   * constructed; a null result leaves the subject empty, so hasValue() is false until the first
   * setConnectionState.
   */
  private val _state: BehaviorSubject<ConnectionState> by lazy {
    onCreateInitialConnectionState()?.let { BehaviorSubject.createDefault(it) }
        ?: BehaviorSubject.create<ConnectionState>()
  }
  /**
   * Guarded by synchronizing on the map itself; it is touched from the call scheduler, the
   * processor thread, Rx io threads and the socket callback thread.
   */
  private val inFlightCalls: MutableMap<String, WebSocketCall> = TreeMap()
  /**
   * One thread keeps send() and call() writes in submission order.
   */
  private val callExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  private val callScheduler: Scheduler = Schedulers.from(callExecutor)
  private val incomingMessageQueue = LinkedBlockingQueue<WebSocketMessage>()
  /**
   * A single consumer, so incoming messages are processed strictly in arrival order.
   */
  private val messageProcessorExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  val state: Observable<ConnectionState> get() = _state

  init {
    socketListener.addListener(object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        onWebSocketOpen(webSocket, response)
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        onWebSocketFailure(webSocket, t, response)
      }

      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        onWebSocketClosing(webSocket, code, reason)
      }

      override fun onMessage(webSocket: WebSocket, text: String) {
        onWebSocketMessage(webSocket, text)
      }

      override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        onWebSocketMessage(webSocket, bytes)
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        onWebSocketClosed(webSocket, code, reason)
      }
    })

    // Started in init so messages queued by the listener callbacks are never left without a
    // consumer.
    startMessageProcessor()
  }

  /**
   * Override to have your subclass provide an initial connection state the very first time it is
   * accessed. Default is an [ConnectionState.Open] state with a random session ID.
   */
  protected open fun onCreateInitialConnectionState(): ConnectionState? {
    val sessionID = UUID.randomUUID().toString()
    return ConnectionState.Open(sessionID, 1, uri.toString())
  }

  private fun startMessageProcessor() {
    messageProcessorExecutor.submit {
      // take() blocks until a message arrives; shutdownNow interrupts it, and re-setting the flag
      // in the catch makes this check end the loop.
      while (!Thread.interrupted()) {
        try {
          val message = incomingMessageQueue.take()
          // An exception thrown by processMessage is logged below and the loop goes on, so later
          // messages are still processed.
          processMessage(message)
        } catch (interrupted: InterruptedException) {
          Timber.w("startMessageProcessor(): thread interrupted")
          // Restore the flag so the loop terminates
          Thread.currentThread().interrupt()
        } catch (t: Throwable) {
          Timber.e(t, "startMessageProcessor() error")
        }
      }
      Timber.d("startMessageProcessor() Message Processor Terminated")
    }
  }

  private fun processMessage(message: WebSocketMessage) {
    // Interception runs before call matching, so a subclass can consume even replies to pending
    // calls.
    if (onInterceptMessage(message)) {
      return
    }

    if (processCallResponse(message)) {
      return
    }

    onHandleMessage(message)
  }

  /**
   * Intercept incoming messages before they are processed further, including responses to [call].
   * If this returns true, it will be considered handled and not passed on.
   */
  protected open fun onInterceptMessage(message: WebSocketMessage): Boolean = false

  /**
   * Process an unintercepted incoming message. Not called for responses to [call], only unsolicited
   * push messages. Default implementation does nothing.
   */
  protected open fun onHandleMessage(message: WebSocketMessage) {
  }

  private fun processCallResponse(message: WebSocketMessage): Boolean {
    // Messages without an ID are never call replies and always go on to onHandleMessage.
    val callID = message.messageId ?: return false
    // The response is claimed under the lock by removing the entry, so a late reply after timeout,
    // dispose or cleanup finds nothing and falls through to onHandleMessage instead of reaching a
    // dead subject.
    val call = synchronized(this.inFlightCalls) {
      this.inFlightCalls.remove(callID)
    } ?: return false
    call.responseSubject.onNext(message)
    return true
  }

  /**
   * Close command to sever this connection. Will permanently end this session, and any retries would
   * have to establish a new connection.
   */
  @JvmOverloads
  fun close(code: Int = CLOSE_CODE_NORMAL, reason: String = "Normal Disconnect"): Completable {
    return Completable.fromRunnable {
      // Any failure of socket.close is swallowed by onErrorComplete, so shutdown still runs.
      this.socket.close(code, reason)
    }.subscribeOn(Schedulers.io())
        .onErrorComplete()
        .andThen(shutdown())
  }

  /**
   * Called when the session is closed to stop all messaging machinery and release resources
   */
  protected fun shutdown(): Completable {
    return Completable.fromRunnable {
      try {
        // shutdownNow interrupts the blocking take(); each wait is bounded at 10 seconds and
        // failures are ignored so cleanup is always reached.
        this.messageProcessorExecutor.shutdownNow()
        this.messageProcessorExecutor.awaitTermination(10, TimeUnit.SECONDS)
      } catch (ignore: Throwable) {
      }

      try {
        // shutdown rather than shutdownNow lets already queued sends finish before the executor
        // stops.
        this.callExecutor.shutdown()
        this.callExecutor.awaitTermination(10, TimeUnit.SECONDS)
      } catch (ignore: Throwable) {
      }

      // Fails every pending call with SessionClosedError and discards unprocessed incoming
      // messages.
      cleanupSession()
    }
  }

  /**
   * Sends a [message] to the server and returns the response as a [Single].
   *
   * Fails if the message has no ID, if sending fails, or if the request times out.
   */
  open fun call(message: WebSocketMessage): Single<WebSocketMessage> {
    return callInternal(message)
  }

  /**
   * Sends a [message] to the server and doesn't wait for a response. The message is sent on the
   * session's [callScheduler] thread, which keeps ordering across calls to send() and call().
   */
  open fun send(message: WebSocketMessage): Completable {
    return Completable
        .create { emitter ->
          Timber.d("send(): message = $message")
          sendMessageInternal(message)
          emitter.onComplete()
        }
        .subscribeOn(callScheduler)
  }

  /**
   * Sends a [message] to the server.
   *
   * If the socket can't send the message, throws an IOException that includes the connection
   * state if it is closed or failed, or a generic failure otherwise.
   */
  private fun sendMessageInternal(message: WebSocketMessage) {
    val rawMessage = messageAdapter.toString(message)
    Timber.d("sendMessageInternal(): rawMessage = $rawMessage")
    if (!socket.send(rawMessage)) {
      // A closed or failed state gives a more specific message; any other state, or no state yet,
      // falls through to the generic error.
      val connState = if (_state.hasValue()) _state.value else null
      when(connState) {
        is ConnectionState.Closed, is ConnectionState.Failed -> {
          throw IOException("Failed to send WebSocketMessage since connection state is $connState")
        }
        else -> {}
      }
      throw IOException("Failed to send WebSocketMessage: $message")
    }
  }

  /**
   * @return response as [Single]. The request is sent on the [callScheduler] thread after the call
   * is added to [inFlightCalls]. Request times out after [DEFAULT_CALL_TIMEOUT_MS]. The [Single]
   * response is observed on [Schedulers.io] thread.
   *
   * Returns an [IllegalArgumentException] error if the message has no ID.
   */
  private fun callInternal(message: WebSocketMessage): Single<WebSocketMessage> {
    // The ID is the key that matches the reply, so a call without one can never complete.
    val replyId = message.messageId
        ?: return Single.error(IllegalArgumentException("Cannot perform async call, message has no ID. message = $message"))

    return Single
        .create<WebSocketCall> { emitter ->
          Timber.d("call(): message = $message")
          val call = WebSocketCall(replyId, message)

          // The call is registered before the message goes out, so a reply that arrives quickly on
          // the processor thread still finds its entry; sending first could let the response be
          // treated as an unsolicited message.
          synchronized(inFlightCalls) {
            inFlightCalls[replyId] = call
          }

          // If sending throws, the entry stays in inFlightCalls until a later cleanupSession
          // clears it, because no timeout or dispose handler is attached yet.
          sendMessageInternal(message)
          emitter.onSuccess(call)
        }
        .subscribeOn(callScheduler)
        .observeOn(Schedulers.io())
        .flatMap { call ->
          call.responseSubject
              .subscribeOn(Schedulers.io())
              .firstOrError()
              .timeout(DEFAULT_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
              .doOnError { error ->
                // Drop timed-out calls from the in-flight map
                if (error is TimeoutException) {
                  // Only a timeout removes the entry here; a SessionClosedError comes from
                  // cleanupSession, which has already cleared the whole map.
                  synchronized(inFlightCalls) {
                    inFlightCalls.remove(call.id)
                  }
                }
              }
              .doOnDispose {
                // Disposing the subscriber before a reply drops the entry so the map does not grow
                // with abandoned calls.
                synchronized(inFlightCalls) {
                  inFlightCalls.remove(call.id)
                }
              }
        }
  }

  /**
   * Waits for the first connection state of type [S] within [timeoutMs] and switches to the
   * observable created by [generator] for it.
   */
  internal inline fun <reified S : ConnectionState, T> waitUntilState(
      timeoutMs: Long = Long.MAX_VALUE,
      noinline generator: (S) -> Observable<T>): Observable<T> {
    return state
        .filter { it is S }
        .map { it as S }
        .take(1)
        .timeout(timeoutMs, TimeUnit.MILLISECONDS)
        .switchMap(generator)
  }

  /**
   * Same as [waitUntilState], but takes a single generator and returns a Single instead of Observable
   */
  internal inline fun <reified S : ConnectionState, T> waitUntilStateSingle(
      timeoutMs: Long = Long.MAX_VALUE,
      noinline generator: (S) -> Single<T>): Single<T> {
    // Without take(1) before timeout, the timeout still covers only the wait for the first
    // matching state because firstOrError ends the stream there.
    return state
        .filter { it is S }
        .map { it as S }
        .timeout(timeoutMs, TimeUnit.MILLISECONDS)
        .firstOrError()
        .flatMap(generator)
  }

  internal fun <T> waitUntilOpen(timeoutMs: Long = Long.MAX_VALUE, generator: (ConnectionState.Open) -> Observable<T>): Observable<T> {
    return state.filter { it is ConnectionState.Open }
        .map { it as ConnectionState.Open }
        .take(1)
        .timeout(timeoutMs, TimeUnit.MILLISECONDS)
        .switchMap(generator)
  }

  /**
   * Same as [waitUntilOpen], but takes a single generator and returns a Single instead of Observable
   */
  internal fun <T> waitUntilOpenSingle(timeoutMs: Long = Long.MAX_VALUE, generator: (ConnectionState.Open) -> Single<T>): Single<T> {
    return state.filter { it is ConnectionState.Open }
        .map { it as ConnectionState.Open }
        .timeout(timeoutMs, TimeUnit.MILLISECONDS)
        .firstOrError()
        .flatMap (generator)
  }

  protected fun setConnectionState(state: ConnectionState) {
    // Terminal states clear pending calls before observers see the new state, so a subscriber
    // reacting to Closed cannot find a call still waiting.
    when (state) {
      is ConnectionState.Closed, is ConnectionState.Failed -> cleanupSession()
      else -> {}
    }
    _state.onNext(state)
  }

  ///////////////////////////////////////////////////////////////////////////
  // WebSocketListener Callbacks
  ///////////////////////////////////////////////////////////////////////////

  protected open fun onWebSocketOpen(webSocket: WebSocket, response: Response) {
    Timber.d("onWebSocketOpen(webSocket=${webSocket.request().url}, response=$response)")
  }

  protected open fun onWebSocketFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
    Timber.d("onWebSocketFailure(webSocket=${webSocket.request().url}, t=$t, response=$response)")
    setConnectionState(ConnectionState.Failed(t, response))
  }

  protected open fun onWebSocketClosing(webSocket: WebSocket, code: Int, reason: String) {
    Timber.d("onWebSocketClosing(webSocket=${webSocket.request().url}, code=$code, reason=$reason)")
    setConnectionState(ConnectionState.Closing(code, reason))
    // Answering the peer's close completes the handshake, so onClosed follows with its code.
    webSocket.close(CLOSE_CODE_NORMAL, null)
  }

  /**
   * Incoming messages are routed to another thread for processing, to ensure that the socket thread
   * can continue sending and receiving more messages.
   */
  protected open fun onWebSocketMessage(webSocket: WebSocket, text: String) {
    Timber.d("onWebSocketMessage(webSocket=${webSocket.request().url}, text=$text)")
    try {
      val msg = messageAdapter.fromString(text)
      // Parsing failures of text frames are logged and dropped so one bad frame does not break the
      // socket callback.
      incomingMessageQueue.add(msg)
    } catch (t: Throwable) {
      Timber.e(t, "onWebSocketMessage() error")
    }
  }

  protected open fun onWebSocketMessage(webSocket: WebSocket, bytes: ByteString) {
    Timber.d("onWebSocketMessage(webSocket=${webSocket.request().url}, bytes=$bytes)")
    // As with the text path, a parse failure of a binary frame is logged and dropped so it does
    // not break the socket callback.
    try {
      val msg = messageAdapter.fromByteString(bytes)
      incomingMessageQueue.add(msg)
    } catch (t: Throwable) {
      Timber.e(t, "onWebSocketMessage() error")
    }
  }

  protected open fun onWebSocketClosed(webSocket: WebSocket, code: Int, reason: String) {
    Timber.d("onWebSocketClosed(webSocket=${webSocket.request().url}, code=$code, reason=$reason)")
    setConnectionState(ConnectionState.Closed(code, reason))
  }

  ///////////////////////////////////////////////////////////////////////////
  // Internals
  ///////////////////////////////////////////////////////////////////////////

  private fun cleanupSession() {
    synchronized(inFlightCalls) {
      // Calls are failed while the lock is held, so no reply can claim an entry halfway through
      // cleanup.
      inFlightCalls.values.forEach { delegate ->
        delegate.responseSubject.onError(SessionClosedError(delegate))
      }
      inFlightCalls.clear()
      incomingMessageQueue.clear()
      // Runs under the inFlightCalls lock and may run more than once, since both a terminal state
      // and shutdown call cleanupSession.
      onCleanupSession()
    }
  }

  /**
   * Override this to handle general cleanup for the session when it is discarded
   */
  protected open fun onCleanupSession() {
  }

  /**
   * Returned when a session is closed before a call completes
   */
  class SessionClosedError(val call: WebSocketCall) :
      RuntimeException("WebSocketSession was closed. Call could not complete request = $call")
}
