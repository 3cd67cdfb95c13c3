/*
 * Runs HTTP calls through OkHttp and exposes each one as an RxJava Single of the response body
 * text. get and post build a request that asks the server to close the connection, then pass it to
 * request. post puts the encoder's output in the query string and the serializer's output in a
 * JSON body. request builds or takes a client, enqueues the call, and turns transport failures,
 * body read failures and status codes rejected by HttpUtils.validateStatusCode into errors.
 */
package com.raltania.tablo.model.http

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.model.exceptions.api.APIException
import io.reactivex.rxjava3.core.Single
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import timber.log.Timber

class Http(val serializer: Http.Serializer, val encoder: Http.ParameterEncoder = DefaultParameterEncoder()) {
    companion object {
        private const val CONNECT_TIMEOUT_MS = 5000L
        private const val READ_TIMEOUT_MS = 20000L

        private fun requestForUrl(url: String): Request =
                Request.Builder().url(url).addHeader("Connection", "Close").build()
    }

    fun get(url: URL, connectTimeout: Long = CONNECT_TIMEOUT_MS, readTimeout: Long = READ_TIMEOUT_MS): Single<String> {
        return this.request(requestForUrl(url.toString()), connectTimeout, readTimeout)
    }

    fun post(url: String, params: Map<String, Any> = emptyMap(), body: Map<String, Any> = emptyMap(), connectTimeout: Long = CONNECT_TIMEOUT_MS, readTimeout: Long = READ_TIMEOUT_MS): Single<String> {
        val builder = Request.Builder()
        val paramsString = encoder.encode(params, serializer)
        // The body is serialized even when left at its default, so a JSON body is always sent;
        // with Gson an empty map becomes "{}".
        val jsonBody = serializer.serialize(body)
        // Empty params add no "?", so the URL stays unchanged.
        val fullUrl = url + if (paramsString.isNotEmpty()) "?$paramsString" else ""
        Timber.d("post: SEND $fullUrl $jsonBody")
        builder.url(fullUrl)
        builder.post(RequestBody.create(
                "application/json; charset=utf-8".toMediaTypeOrNull(), jsonBody))
        builder.addHeader("Connection", "Close")
        return request(builder.build(), connectTimeout, readTimeout)
    }

    fun request(request: Request, connectTimeout: Long = CONNECT_TIMEOUT_MS, readTimeout: Long = READ_TIMEOUT_MS, client: OkHttpClient? = null): Single<String> {
        // Without a client argument, a new client is built for each call. When a client is passed,
        // connectTimeout and readTimeout are ignored.
        val client = client ?: OkHttpClient.Builder()
                .addNetworkInterceptor(UserAgentInterceptor())
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .apply {
                    // The Stetho network interceptor is added only when AppConfig allows it for
                    // this version.
                    if(AppConfig.versionUsesStetho()) addNetworkInterceptor(StethoInterceptor())
                }
                .build()
        // Nothing is sent until the Single is subscribed, and each new subscription enqueues the
        // request again.
        return Single.create { sub ->
            client.newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    sub.onError(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val responseCode = response.code
                    val source = response.body!!.source()
                    val bodyString = try {
                        source.readString(Charset.forName("UTF-8"))
                    } catch (e: Exception) {
                        sub.onError(e)
                        // Returning here keeps a failed read from also reaching the status check
                        // and signalling a second time.
                        return
                    }
                    // The body is passed along with the code so that a rejected response can be
                    // turned into an APIException built from the body.
                    val validation = HttpUtils.validateStatusCode(responseCode, bodyString)
                    if (!validation.isError()) {
                        sub.onSuccess(bodyString)
                    } else {
                        sub.onError(APIException.createFrom(validation.cast<HttpValidationResult.Error>().error))
                    }
                }
            })
        }
    }

    interface ParameterEncoder {
        fun componentize(key: String, value: Any?): List<Pair<String, Any>>
        fun encode(params: Map<String, Any>, serializer: Serializer): String
    }

    interface Serializer {
        fun serialize(obj: Any): String
    }
}
