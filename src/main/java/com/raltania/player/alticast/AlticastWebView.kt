/*
 * Hosts web content in a WebView with JavaScript, DOM storage, file access and autoplay turned on,
 * and lets native code and page scripts exchange messages. Outgoing messages go through the
 * Bridge, which turns a map into JSON and runs it as a call to the page's msgReceivedFromNative
 * function on the view's UI thread. Incoming messages reach Bridge.postMessage through the object
 * exposed to scripts as AndroidBridge, and are only logged. After every page finishes loading, a
 * script is injected that forces a 1920x1080 viewport. Protected media permission requests are
 * granted without asking.
 */
package com.raltania.player.alticast

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class AlticastWebView(context: Context) : WebView(context) {

    /**
     * Property initializers run in declaration order before the init block, so the bridge already
     * exists when addJavascriptInterface registers it below.
     */
    private val bridge = Bridge(this)

    fun sendMessageToJavaScript(message: Map<String, Any>) {
        bridge.sendMessageToJavaScript(message)
    }

    class Bridge(private val webView: AlticastWebView) {

        /**
         * The annotation is what makes this method callable from page scripts; those calls arrive
         * on a WebView background thread, not the UI thread.
         */
        @JavascriptInterface
        fun postMessage(message: String) {
            // receive message from JS
            Timber.d("postMessage() message = $message")
        }

        fun sendMessageToJavaScript(message: Map<String, Any>) {
            // Posting moves the load onto the view's UI thread, so callers may send from any
            // thread.
            webView.post {
                // The JSON text is inlined as a JavaScript object literal, e.g. mapOf("type" to
                // "play") becomes msgReceivedFromNative({"type":"play"}).
                val code = "javascript:msgReceivedFromNative(${JSONObject(message)})"
                this.webView.loadUrl(code)
            }
        }


        companion object {
            /**
             * Recurses so nested arrays become lists and nested objects become maps; an empty
             * array yields an empty list.
             */
            private fun JSONArray.toList(): List<Any?> {
                val list = mutableListOf<Any>()
                val length = length()
                if(length > 0){
                    (0 until length).forEach {
                        val value = get(it)
                        when (value) {
                            is JSONArray -> list += value.toList()
                            is JSONObject -> list += value.toMap()
                            else -> list += value
                        }
                    }
                }
                return list
            }

            /**
             * Returns an empty map for the JSONObject.NULL sentinel; null values inside the object
             * are kept as that sentinel, not as Kotlin null.
             */
            private fun JSONObject.toMap(): Map<String, Any?> {
                if (this == JSONObject.NULL) {
                    return mapOf()
                }
                val map = mutableMapOf<String, Any?>()
                keys().forEach { key ->
                    val value = get(key)
                    when (value) {
                        is JSONArray -> map[key] = value.toList()
                        is JSONObject -> map[key] = value.toMap()
                        else -> map[key] = value
                    }
                }
                return map
            }
        }
    }

    companion object {
        /**
         * If a viewport meta tag exists and the body is not 1920 wide, its content is rewritten to
         * width=1920, height=1080; if no such tag exists, one with that content is appended to the
         * head.
         */
        private const val SCRIPT_PREPARE_VIEWPORT =
    "javascript:var meta = document.getElementsByTagName('meta');var viewport;for (var i=0; i<meta.length; i++) {    if (meta[i].getAttribute('name') &&         meta[i].getAttribute('name').toLowerCase() == 'viewport')    {    viewport = meta[i];          var body = document.getElementsByTagName('body');         if (body[0].offsetWidth != 1920)             meta[i].content='width=1920, height=1080';         break; }}if (!viewport) {     meta = document.createElement('meta');     meta.name = 'viewport';     meta.content='width=1920, height=1080';     document.getElementsByTagName('head')[0].appendChild(meta);}"

    }

    init {
        // settings
        settings.apply {
            domStorageEnabled = true
            loadWithOverviewMode = true
            allowContentAccess = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = true
            useWideViewPort = true
            // Lets media start without a tap, so pages can autoplay.
            mediaPlaybackRequiresUserGesture = false
            // Fixes text at 100 percent so page layout ignores the system font scale.
            textZoom = 100
            javaScriptEnabled = true
            databaseEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }
        webChromeClient = object : WebChromeClient() {
            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onPermissionRequest(request: PermissionRequest) {
                // Only the protected media resource is granted; any other request falls through to
                // the default handling.
                if (request.resources.contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
                } else {
                    super.onPermissionRequest(request)
                }
            }

            override fun getDefaultVideoPoster(): Bitmap? {
                // A 1x1 ALPHA_8 pixel with value 0 is fully transparent, so no poster image shows
                // before a video starts.
                return Bitmap.createBitmap(intArrayOf(0), 1, 1, Bitmap.Config.ALPHA_8)
            }
        }

        webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError?) {
                // default handling cancels the load
                super.onReceivedSslError(view, handler, error)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Runs on every finished page, including later navigations, so each page gets the
                // viewport fix.
                view.loadUrl(SCRIPT_PREPARE_VIEWPORT)
            }
        }

        addJavascriptInterface(bridge, "AndroidBridge")

        // The call is process-wide and enables remote inspection only when the app is built
        // debuggable.
        setWebContentsDebuggingEnabled((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        isFocusable = true
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun load () {
    }
}
