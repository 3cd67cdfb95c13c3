package com.raltania.websocketapi

import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * Manages a group of WebSocketListeners and dispatches every socket event to the group.
 *
 * Listeners may add or remove themselves while an event is being dispatched; the event then goes
 * to the listeners registered when dispatching started.
 */
class CompositeWebSocketListener : WebSocketListener() {
    /**
     * Each add or remove copies the backing array, and iteration walks a snapshot. This is what
     * lets a listener change the list mid-dispatch without a ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<WebSocketListener>()

    /**
     * Duplicates are kept: a listener added twice gets every event twice, and one remove drops
     * only one copy.
     */
    fun addListener(listener: WebSocketListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: WebSocketListener) {
        listeners.remove(listener)
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        listeners.forEach { it.onOpen(webSocket, response) }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        listeners.forEach { it.onMessage(webSocket, text) }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        listeners.forEach { it.onMessage(webSocket, bytes) }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        listeners.forEach { it.onClosing(webSocket, code, reason) }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        listeners.forEach { it.onClosed(webSocket, code, reason) }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // An exception thrown by a listener propagates out of forEach, so later listeners miss
        // that event.
        listeners.forEach { it.onFailure(webSocket, t, response) }
    }
}
