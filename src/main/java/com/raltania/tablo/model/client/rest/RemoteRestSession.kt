/*
 * Serves REST requests for a remote server, sends /watch calls through WAMP and keeps the WAMP
 * link synced. request adds a minimum timeout and picks either WAMP or the REST superclass. Once
 * ten minutes have passed since the last sync, it appends a wampAPI.sync(). Live watches return a
 * response built only from the WAMP playlist reply, while recording watches put the WAMP playlist
 * path into the REST response. lastSyncTimeMs is the only state kept between requests.
 */
package com.raltania.tablo.model.client.rest

import com.google.common.base.Optional
import com.google.gson.JsonObject
import com.raltania.tablo.model.api.APIAuthenticator
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.api.types.APIRequest
import com.raltania.tablo.model.api.wamp.WampAPI
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.model.kotlin.extensions.gson.asURI
import com.raltania.tablo.model.kotlin.extensions.time.days
import com.raltania.tablo.model.kotlin.extensions.time.minutesToMillis
import com.raltania.tablo.model.kotlin.extensions.time.plus
import com.raltania.tablo.model.kotlin.extensions.time.secondsToMillis
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.pairing.PairingManager
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.net.URI
import java.net.URL
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.max
import timber.log.Timber

class RemoteRestSession(
    private val serverID: String,
    private val pairingManager: PairingManager,
    private val wampAPI: WampAPI,
    private val baseUrl: URL,
    private val authenticator: APIAuthenticator
) : RestSession(baseUrl, authenticator) {
    companion object {
        const val REMOTE_LIVE_SESSION_TOKEN = "fake_remote_live_session_token"
        const val REMOTE_WATCH_SHOULD_USE_WAMP_KEY = "remoteWatchShouldUseWamp"

        private val MAX_TIME_BETWEEN_SYNC = 10.minutesToMillis()
        private val REQUEST_MIN_TIMEOUT_MS = 60.secondsToMillis()
    }

    /**
     * Starts at 0, so the first request always triggers a sync.
     */
    private var lastSyncTimeMs: Long = 0

    override fun request(
        resource: APIRequest,
        timeoutMs: Optional<Int>
    ): Observable<String> {
        // The caller's timeout is added to the 60 second floor, so 5000 ms gives 65000 ms and an
        // absent value gives 60000 ms.
        val timeoutMs = REQUEST_MIN_TIMEOUT_MS + (timeoutMs.orNull() ?: 0)
        val shouldUseWamp = removeBooleanFromRequestbody(
            resource, REMOTE_WATCH_SHOULD_USE_WAMP_KEY, true
        )

        // Only paths ending in /watch go through WAMP, and only when the flag read from the body
        // is true; every other request uses the plain REST call.
        val doRequest = if (resource.path.endsWith("/watch") && shouldUseWamp) {
            Timber.d("override /watch request to use WAMP")
            requestWatchViaWamp(resource, timeoutMs.toInt())
        } else {
            super.request(resource, Optional.of(timeoutMs.toInt()))
        }

        // max(0, …) stops a clock that moved backwards from giving a negative gap. If the last
        // sync was at T, a request at T+9 min skips the sync and one at T+10 min appends it.
        val timeSinceLastSync = max(0, System.currentTimeMillis() - lastSyncTimeMs)
        return if (timeSinceLastSync >= MAX_TIME_BETWEEN_SYNC) {
            // The timestamp is set when request is called, not when the sync runs, so calls made
            // before the sync finishes do not start another one.
            lastSyncTimeMs = System.currentTimeMillis()
            val sync = wampAPI.sync()
                .toObservable<String>()
                .doOnError {
                    Timber.e(it, "request(): Sync failed with error = $it")
                    if (AppConfig.isDebug()) it.printStackTrace()
                }
                .onErrorComplete() // ignore error

            // concatWith subscribes to the sync only after the request completes, and
            // onErrorComplete stops a failed sync from failing the request.
            doRequest
                .concatWith(sync)
        } else {
            doRequest
        }
    }

    /** Override /watch requests to use WAMP instead of REST.
     * Only the bandwidth value of the request body is used.*/
    private fun requestWatchViaWamp(
        requestWithoutToken: APIRequest,
        timeoutMs: Int? = null
    ): Observable<String> {
        @Suppress("UNCHECKED_CAST")
        val body = requestWithoutToken.body as? MutableMap<String, Any>
            ?: throw IllegalArgumentException("Request body is not present for /watch request!")

        // Stripping /watch leaves the object path, whose kind chooses live or recording. bandwidth
        // must be an Int in the body, or the cast throws.
        val path = ObjectPath.parse(requestWithoutToken.path.replace("/watch", ""))
        val bandwidth = body["bandwidth"] as Int
        return if (path.kind == ObjectKind.GUIDE_CHANNEL) {
            requestWatchLiveViaWamp(requestWithoutToken, path, bandwidth, timeoutMs)
        } else {
            requestWatchRecordingViaWamp(requestWithoutToken, path, bandwidth, timeoutMs)
        }
    }

    private fun requestWatchLiveViaWamp(
        requestWithoutToken: APIRequest,
        channelPath: ObjectPath,
        bandwidth: Int,
        timeoutMs: Int? = null
    ): Observable<String> {
        // The reply is shaped like a REST /watch response. Its expiry is one day from now,
        // serialized by the API Gson with the quotes stripped. Its playlist URL is a fixed host
        // and port plus the relative path from WAMP.
        return wampAPI.watchLive(channelPath, bandwidth)
            .map { playlistResponse ->

                val expiryDate = Date() + 1.days
                val dateString = APIParser.createGson().toJson(expiryDate)

                // Emulates /watch request response
                """
            {
                "token": "$REMOTE_LIVE_SESSION_TOKEN",
                "expires": "${dateString.removeSurrounding("\"")}",
                "playlist_url": "http://0.0.0.0:80${playlistResponse.relativePlaylistUrl}",
                "bif_url_sd": null,
                "bif_url_hd": null,
                "video_details": {
                    "width": 1280,
                    "height": 720
                }
            }
            """.trimIndent()
            }.toObservable()
    }

    private fun requestWatchRecordingViaWamp(
        requestWithoutToken: APIRequest,
        airingPath: ObjectPath,
        bandwidth: Int,
        timeoutMs: Int? = null
    ): Observable<String> {
        // Combines the playlist path from the WAMP response with the REST /watch response.
        val remoteRecordingPlaylistOnly = wampAPI.watchRecording(airingPath, bandwidth)
            .map { it.relativePlaylistUrl }
            .toObservable()

        val recordingResponseObservable =
            super.request(requestWithoutToken, Optional.fromNullable(timeoutMs))

        // combineLatest emits only after both the WAMP call and the REST call have emitted, and
        // each result is then delayed by two seconds.
        return Observable.combineLatest(remoteRecordingPlaylistOnly, recordingResponseObservable)
        { remoteRelativePlaylist, recordingResponseJson ->
            val gson = APIParser.createGson()
            val remoteRelativePlaylistUri = URI.create(remoteRelativePlaylist)
            val response = gson.fromJson(recordingResponseJson, JsonObject::class.java)

            val playlistResponseURI = response["playlist_url"].asURI()
            response.addProperty(
                "playlist_url",
                URI(
                    playlistResponseURI.scheme,
                    playlistResponseURI.userInfo,
                    playlistResponseURI.host,
                    playlistResponseURI.port,
                    remoteRelativePlaylistUri.path,
                    remoteRelativePlaylistUri.query,
                    remoteRelativePlaylistUri.fragment
                ).toString()
            )
            gson.toJson(response)
        }
            .delay(2, TimeUnit.SECONDS)
    }

    override fun close(): Completable {
        // Both closes run at the same time; the result completes when both have completed and
        // fails if either one fails.
        return Completable.mergeArray(
            super.close(),
            wampAPI.close()
        )
    }
}
