package com.raltania.websocketapi

/**
 * messageId stays null unless a subclass overrides it.
 */
abstract class WebSocketMessage {
    /**
     * A unique ID to identify this message.
     */
    open val messageId: String? = null
}
