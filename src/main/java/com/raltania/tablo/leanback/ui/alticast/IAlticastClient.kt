/*
 * Defines an Alticast broadcast client: the active broadcast WebView, directly and through a
 * subject as an Optional, a composite player listener, and installing the player into an Activity
 * and destroying it.
 */
package com.raltania.tablo.leanback.ui.alticast

import android.app.Activity
import android.webkit.WebView
import com.google.common.base.Optional
import com.raltania.player.alticast.CompositeAlticastPlayerListener
import io.reactivex.rxjava3.subjects.BehaviorSubject

interface IAlticastClient {
  val activeBroadcastWebView: WebView?
  val activeBroadcastWebViewSubject: BehaviorSubject<Optional<WebView>>
  val alticastPlayerListener: CompositeAlticastPlayerListener
  fun installAlticastPlayer(activity: Activity)
  fun destroyAlticastPlayer()
}
