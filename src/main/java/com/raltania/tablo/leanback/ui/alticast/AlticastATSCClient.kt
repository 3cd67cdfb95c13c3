/*
 * Fills the Alticast client contract where ATSC is not supported: the listener is an empty
 * composite, the web view subject starts with an absent value, the active web view getter returns
 * null, and install and destroy do nothing.
 */
package com.raltania.tablo.leanback.ui.alticast

import android.app.Activity
import android.webkit.WebView
import com.google.common.base.Optional
import com.raltania.player.alticast.CompositeAlticastPlayerListener
import io.reactivex.rxjava3.subjects.BehaviorSubject

/**
 * Leanback does not support ATSC
 */
class AlticastATSCClient : IAlticastClient {
  override val alticastPlayerListener = CompositeAlticastPlayerListener()
  override val activeBroadcastWebViewSubject = BehaviorSubject.createDefault(Optional.absent<WebView>())
  override val activeBroadcastWebView: WebView?
    get() = null

  override fun installAlticastPlayer(activity: Activity) {
    // NOOP. ATSC not supported.
  }

  override fun destroyAlticastPlayer() {
    // NOOP. ATSC not supported.
  }
}
