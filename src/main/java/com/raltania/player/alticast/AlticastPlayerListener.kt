/*
 * Callback contract for reporting key codes, playback state changes and service bind or unbind
 * events.
 */
package com.raltania.player.alticast

import android.webkit.WebView

interface AlticastPlayerListener {
    fun onKeysUpdated(webView: WebView?, keyCodes: List<Int>?)
    fun onPlaybackStateUpdated(state: Int, reason: String?, mediaTracks: Array<Any>?)
    fun onServiceBound()
    fun onServiceUnBound()
}
