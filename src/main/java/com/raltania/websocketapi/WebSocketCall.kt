/*
 * Tracks one WebSocket message by id; by default each call gets its own BehaviorSubject and a
 * millisecond start time.
 */
package com.raltania.websocketapi

import io.reactivex.rxjava3.subjects.BehaviorSubject

data class WebSocketCall(
        val id: String,
        val message: WebSocketMessage,
        val responseSubject: BehaviorSubject<WebSocketMessage> = BehaviorSubject.create(),
        val startTime: Long = System.currentTimeMillis()
)
