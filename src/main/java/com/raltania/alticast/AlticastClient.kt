/*
 * Supplies the WebSocket client whose sessions are AlticastSession objects, each built from the
 * URI, socket and listener handed to onCreateSession.
 */
package com.raltania.alticast

import com.raltania.websocketapi.CompositeWebSocketListener
import com.raltania.websocketapi.WebSocketClient
import java.net.URI
import okhttp3.WebSocket

class AlticastClient : WebSocketClient<AlticastSession>() {
    override fun onCreateSession(
        uri: URI,
        socket: WebSocket,
        socketListener: CompositeWebSocketListener,
    ): AlticastSession = AlticastSession(uri, socket, socketListener)
}
