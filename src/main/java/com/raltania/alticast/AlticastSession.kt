package com.raltania.alticast

import com.raltania.websocketapi.CompositeWebSocketListener
import com.raltania.websocketapi.WebSocketMessage
import com.raltania.websocketapi.WebSocketSession

import java.net.URI

import okhttp3.WebSocket

import okio.ByteString

import timber.log.Timber

/**
 * Represents a single WebSocketSession to an Alticast-based device or emulator. All interactions
 * are either a method call (sending an AlticastRequest and receiving an AlticastResponse), or a
 * method monitor (starting or stopping an observation of a name method). After a request is
 * processed, a single response is received from the device. This response is either a result of the
 * call (case of a call request) or a stream of updated values (case of a monitor).
 */
class AlticastSession(
    uri: URI,
    socket: WebSocket,
    socketListener: CompositeWebSocketListener
) : WebSocketSession(uri, socket, socketListener, JsonMessageAdapter()) {

    internal val notifier: AlticastNotifier = AlticastNotifier()

    /**
     * Process the message received from the device.
     */
    override fun onHandleMessage(message: WebSocketMessage) {
        // The base session handles the message first, before updates reach observers.
        super.onHandleMessage(message)

        (message as? AlticastResponse)?.let {
            when (it) {
                is AlticastResponse.MethodUpdate -> {
                    // The update is routed by method name only, so every observer of that name
                    // receives the params element.
                    notifier.dispatchUpdatedValue(it.methodName, it.json)
                }
                is AlticastResponse.CallResult -> {
                    // Only logged here; this override does not deliver call results.
                    Timber.w("onHandleMessage() Unhandled CallResult = $it")
                }
                is AlticastResponse.Generic -> {
                    Timber.d("onHandleMessage() Generic = $it")
                }
            }
        }
    }

    /**
     * Observations are ended after the base cleanup, so observers are released once the session is
     * gone.
     */
    override fun onCleanupSession() {
        super.onCleanupSession()
        notifier.terminateObservations()
    }

    /**
     * The [MessageAdapter] given to the base [WebSocketSession] to aid in serialization.
     */
    private class JsonMessageAdapter : WebSocketSession.MessageAdapter {
        /** The UTF-8 encoded text that was received over the websocket. */
        override fun fromString(contents: String): WebSocketMessage =
            AlticastParser.fromJson(contents, AlticastResponse::class.java)

        /** Encode the message to be transmitted to the device. */
        override fun toString(message: WebSocketMessage): String =
            AlticastParser.createGson().toJson(message)

        /**
         * Only text frames are supported; a binary frame throws NotImplementedError in either
         * direction.
         */
        override fun fromByteString(contents: ByteString): WebSocketMessage =
            throw NotImplementedError("JsonMessageAdapter doesn't support ByteString messages")
        override fun toByteString(message: WebSocketMessage): ByteString =
            throw NotImplementedError("JsonMessageAdapter doesn't support ByteString messages")
    }

    companion object {
        /**
         * Used as the default rpcVersion of every Call, so outgoing requests carry "2.0".
         */
        const val JSON_RPC_VERSION: Double = 2.0
    }
}
