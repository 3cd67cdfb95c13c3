/*
 * Fans every player callback out to a list of registered listeners and remembers the latest bound
 * state, key update and playback state. A listener added later is immediately replayed that cached
 * state, so it starts in step with the others. The web view from the last key update is held only
 * weakly.
 */
package com.raltania.player.alticast

import android.webkit.WebView

import java.lang.ref.WeakReference

import timber.log.Timber

/**
 * Manages a group of AlticastPlayerListeners and dispatches to the group.
 *
 * Calling the methods of this as listener will result in the dispatching to all
 * the listeners of the group.
 */
class CompositeAlticastPlayerListener : AlticastPlayerListener {
    private val listeners = mutableListOf<AlticastPlayerListener>()
    private var isServiceBound: Boolean = false
    private var lastPlaybackStateUpdate: PlaybackStateUpdate? = null
    /**
     * Held weakly so the cache does not keep a destroyed web view alive.
     */
    private var lastWebView: WeakReference<WebView>? = null
    private var lastKeyCodes: List<Int>? = null

    fun getActiveBroadcastWebApp(): WebView? {
        return lastWebView?.get()
    }

    /**
     * Empty both before any key update and when the last update carried null key codes.
     */
    val activeKeys: List<Int>
        get() = lastKeyCodes ?: emptyList()

    fun addListener(listener: AlticastPlayerListener) {
        // Duplicates are not checked: adding the same listener twice makes it receive every
        // dispatch twice.
        listeners.add(listener)
        // Replays in the order bound, keys, playback state.
        dispatchCurrentState(listener)
    }

    private fun dispatchCurrentState(listener: AlticastPlayerListener) {
        if (isServiceBound) {
            listener.onServiceBound()
        }
        // Keys are replayed only while the web view is still reachable; once it is collected, or
        // if the last update had a null web view, the cached key codes are not sent.
        lastWebView?.get()?.let { listener.onKeysUpdated(it, lastKeyCodes) }
        lastPlaybackStateUpdate?.let {
            listener.onPlaybackStateUpdated(it.state, it.reason, it.mediaTracks)
        }
    }

    fun removeListener(listener: AlticastPlayerListener) {
        // Removes one occurrence only, and leaves the cached state untouched.
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    override fun onServiceBound() {
        isServiceBound = true
        listeners.forEach { it.onServiceBound() }
    }

    override fun onServiceUnBound() {
        // Clearing the flag stops later listeners from getting onServiceBound, while cached keys
        // and playback state remain.
        isServiceBound = false
        listeners.forEach { it.onServiceUnBound() }
    }

    override fun onKeysUpdated(webView: WebView?, keyCodes: List<Int>?) {
        // A null web view clears the cached reference.
        lastWebView = webView?.let(::WeakReference)
        lastKeyCodes = keyCodes
        listeners.forEach { it.onKeysUpdated(webView, keyCodes) }
    }

    override fun onPlaybackStateUpdated(state: Int, reason: String?, mediaTracks: Array<Any>?) {
        Timber.d("[alt] onPlaybackStateUpdated() state = $state")
        lastPlaybackStateUpdate = PlaybackStateUpdate(state, reason, mediaTracks)
        listeners.forEach { it.onPlaybackStateUpdated(state, reason, mediaTracks) }
    }

    private class PlaybackStateUpdate(
        val state: Int,
        val reason: String? = null,
        val mediaTracks: Array<Any>? = null
    )
}
