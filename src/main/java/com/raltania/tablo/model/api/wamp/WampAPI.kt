/*
 * Turns remote calls over a shared WAMP session into RxJava Singles and Completables for
 * incremental sync, seeding, live and recorded playback, connecting and closing the session, and
 * registering the client. Each public method takes the latest session from one replayed source
 * through the usingSession helpers, calls one of the fixed endpoint URIs, and, where a result is
 * wanted, pulls out the JSON, parses it on APIParser's parser scheduler and hands the value on its
 * post-parser scheduler. connectLocal and connectRemote pass errors through apiErrorFor, which
 * turns an unknown-client call error into UnknownClientError. disconnectSession and close end the
 * session and then wait on its state stream.
 */
package com.raltania.tablo.model.api.wamp

import com.google.gson.JsonElement
import com.raltania.rx.kotlin.extensions.mapError
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.api.wamp.requests.WampConnectRequest
import com.raltania.tablo.model.api.wamp.requests.WampFinishSeedRequest
import com.raltania.tablo.model.api.wamp.requests.WampFinishSyncRequest
import com.raltania.tablo.model.api.wamp.requests.WampRegistrationRequest
import com.raltania.tablo.model.api.wamp.requests.WampStartSeedRequest
import com.raltania.tablo.model.api.wamp.requests.WampStartSyncRequest
import com.raltania.tablo.model.api.wamp.requests.WampWatchLiveRequest
import com.raltania.tablo.model.api.wamp.requests.WampWatchRecordingRequest
import com.raltania.tablo.model.api.wamp.responses.WampRegistrationInfo
import com.raltania.tablo.model.api.wamp.responses.WampSequenceNumberResponse
import com.raltania.tablo.model.api.wamp.responses.WampSessionInfo
import com.raltania.tablo.model.api.wamp.responses.WampStartSeedResponse
import com.raltania.tablo.model.api.wamp.responses.WampWatchLiveResponse
import com.raltania.tablo.model.api.wamp.responses.WampWatchRecordingResponse
import com.raltania.tablo.model.association.ASClient
import com.raltania.tablo.model.config.AppConfig
import com.raltania.tablo.model.objects.paths.ObjectPath
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import timber.log.Timber
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Takes a stream of sessions that may emit a new session after a reconnect; nothing subscribes to
 * it until the first API call is subscribed.
 */
class WampAPI(sessionSource: Observable<WampSession>) {

    /**
     * replay(1) caches the most recent session so each later call gets it at once, and autoConnect
     * subscribes upstream only once, on the first subscriber, and stays connected afterwards.
     */
    private val sharedSessionSource = sessionSource.replay(1).autoConnect()

    /**
     * Raised by connectLocal and connectRemote when the server rejects the connect with the
     * unknown-client error path; apiErrorFor passes the same CallError as both errorDetails and
     * cause.
     */
    class UnknownClientError(
        val errorDetails: WampSession.CallError,
        cause: Throwable? = null
    ) : RuntimeException("Unknown WAMP Client.", cause)

    companion object {
        private const val API_URI_PREFIX = "http://api.slipstream.raltania.com"
        // sync() starts incremental sync this far below the server's current sequence number,
        // clamped at zero.
        private const val SYNC_START_SEQUENCE_NUMBER_OFFSET = 100
        // Object limit that sync() passes to startSync.
        private const val SYNC_MAX_OBJECTS = 200
        // apiErrorFor compares only the path of a call error's URI against this, so the scheme and
        // host of that URI don't matter.
        private const val ERROR_PATH_SESSION_CONNECT_UNKNOWN_CLIENT = "/error/session/connect/unknownClient"

        // Endpoint URIs passed to session.call, each built once from API_URI_PREFIX when the
        // companion loads.
        val URI_SESSION_CONNECT: URI =
            URI.create("$API_URI_PREFIX/session/connect")
        val URI_SESSION_DISCONNECT: URI =
            URI.create("$API_URI_PREFIX/session/disconnect")
        val URI_CLIENTS_REGISTER: URI =
            URI.create("$API_URI_PREFIX/clients/register")
        val URI_WATCH_LIVE: URI =
            URI.create("$API_URI_PREFIX/player/watchLive")
        val URI_PLAY_RECORDING =
            URI.create("$API_URI_PREFIX/player/playRecording")
        val URI_SYNC_START_SEED: URI =
            URI.create("$API_URI_PREFIX/sync/startSeed")
        val URI_SYNC_FINISH_SEED: URI =
            URI.create("$API_URI_PREFIX/sync/finishSeed")
        val URI_SYNC_START_INCREMENTAL: URI =
            URI.create("$API_URI_PREFIX/sync/startIncremental")
        val URI_SYNC_FINISH_INCREMENTAL: URI =
            URI.create("$API_URI_PREFIX/sync/finishedIncremental")
        val URI_SYNC_SEQUENCE_NUMBER: URI =
            URI.create("$API_URI_PREFIX/sync/sequenceNumber")
    }

    //region SYNCHRO

    fun sync(): Completable {
        // Reads the server's current sequence number first, then starts and finishes an
        // incremental sync bounded by it; no call is sent until the Completable is subscribed.
        return this
            .requestSequenceNumber()
            .flatMapCompletable { sequenceNumber ->
                val serverNumber = sequenceNumber.sequenceNumber
                // Example: a server number of 350 starts from 250 with at most 200 objects; a
                // number of 40 gives 40 - 100 = -60, which is clamped to 0.
                val startParsed =
                    this.startSync(
                        Math.max(0, serverNumber - SYNC_START_SEQUENCE_NUMBER_OFFSET),
                        SYNC_MAX_OBJECTS
                    )
                // Finishes up to the number read above, not a freshly requested one.
                val finishParsed =
                    this.finishSync(
                        serverNumber
                    )
                // concatArray subscribes to finishParsed only after startParsed completes; if the
                // start call fails, the finish call is never sent and the error reaches the
                // caller.
                Completable.concatArray(
                    startParsed,
                    finishParsed
                )
            }
    }

    /**
     * ignoreElement drops the server's reply, so only success or error reaches the caller.
     */
    fun startSync(sinceSequenceNumber: Int, maxObjects: Int): Completable {
        return this.usingSessionCompletable { session ->
            session
                .call(
                    URI_SYNC_START_INCREMENTAL,
                    WampStartSyncRequest(
                        sinceSequenceNumber,
                        maxObjects
                    )
                )
                .ignoreElement()
        }
    }

    /**
     * Like startSync, the reply body is discarded.
     */
    fun finishSync(untilSequenceNumber: Int): Completable {
        return this.usingSessionCompletable { session ->
            session
                .call(
                    URI_SYNC_FINISH_INCREMENTAL,
                    WampFinishSyncRequest(untilSequenceNumber)
                )
                .ignoreElement()
        }
    }

    /**
     * Unlike startSync, the reply is parsed into WampStartSeedResponse: the JSON is taken where
     * the call emits, parsed on APIParser.sParserScheduler and delivered on
     * APIParser.sPostParserScheduler.
     */
    fun startSeed(sinceSequenceNumber: Int, maxObjects: Int): Single<WampStartSeedResponse> {
        return usingSessionSingle { session ->
            session
                .call(
                    URI_SYNC_START_SEED,
                    WampStartSeedRequest(
                        sinceSequenceNumber,
                        maxObjects
                    )
                )
        }
            .map { response -> response.json }
            .observeOn(APIParser.sParserScheduler)
            .map { json: JsonElement? -> APIParser.fromJson(json, WampStartSeedResponse::class.java) }
            .observeOn(APIParser.sPostParserScheduler)
    }

    /**
     * Sends the finish-seed call and keeps only completion or error.
     */
    fun finishSeed(untilSequenceNumber: Int): Completable {
        return usingSessionCompletable { session ->
            session
                .call(
                    URI_SYNC_FINISH_SEED,
                    WampFinishSeedRequest(untilSequenceNumber)
                )
                .ignoreElement()
        }
    }

    /**
     * Calls the endpoint with no request argument and parses the reply; sync() uses its number to
     * pick the start of its window.
     */
    fun requestSequenceNumber(): Single<WampSequenceNumberResponse> {
        return usingSessionSingle { session ->
            session
                .call(URI_SYNC_SEQUENCE_NUMBER)
        }
            .map { response -> response.json }
            .observeOn(APIParser.sParserScheduler)
            .map { json: JsonElement? -> APIParser.fromJson(json, WampSequenceNumberResponse::class.java) }
            .observeOn(APIParser.sPostParserScheduler)
    }

    //endregion

    //region START

    fun watchLive(
        path: ObjectPath,
        remoteBandwidth: Int = 100000,
        shouldUseFastStartup: Boolean = false
    ): Single<WampWatchLiveResponse> {
        // remoteBandwidth defaults to 100000 and fast startup to off; both go into the request as
        // given.
        return usingSessionSingle { session ->
            session
                .call(
                    URI_WATCH_LIVE,
                    WampWatchLiveRequest(path, remoteBandwidth, shouldUseFastStartup)
                )
        }
            .map { response -> response.json }
            .observeOn(APIParser.sParserScheduler)
            .map { json: JsonElement? -> APIParser.fromJson(json, WampWatchLiveResponse::class.java) }
            .observeOn(APIParser.sPostParserScheduler)
    }

    fun watchRecording(
        path: ObjectPath,
        remoteBandwidth: Int = 100000
    ): Single<WampWatchRecordingResponse> {
        // Same parse path as watchLive, but against the play-recording URI and with no
        // fast-startup flag.
        return usingSessionSingle { session ->
            session
                .call(
                    URI_PLAY_RECORDING,
                    WampWatchRecordingRequest(path, remoteBandwidth)
                )
        }
            .map { response -> response.json }
            .observeOn(APIParser.sParserScheduler)
            .map { json: JsonElement? -> APIParser.fromJson(json, WampWatchRecordingResponse::class.java) }
            .observeOn(APIParser.sPostParserScheduler)
    }

    //endregion

    //region SESSION

    fun connectAsLocalGuest(serverID: String): Single<WampSessionInfo> {
        // Fetches an IP token for serverID and the session's client build from ASClient; the
        // connect call is sent only after the token arrives, and a token failure fails the Single.
        // Unlike connectLocal, errors here are not mapped through apiErrorFor.
        return usingSessionSingle { session ->
            ASClient
                .requestIPToken(serverID, session.clientInfo.clientBuild)
                .flatMap { token ->
                    session.call(
                        URI_SESSION_CONNECT,
                        WampConnectRequest.Guest(token, session.clientInfo)
                    )
                }
        }
            .map { response -> response.json }
            .observeOn(APIParser.sParserScheduler)
            .map { json: JsonElement? -> APIParser.fromJson(json, WampSessionInfo::class.java) }
            .observeOn(APIParser.sPostParserScheduler)
    }

    fun connectLocal(serverID: String, clientID: String): Single<WampSessionInfo> {
        // Same token-then-connect order as connectAsLocalGuest, but sends clientID with the token;
        // mapError then turns an unknown-client CallError into UnknownClientError, and any other
        // error, including one from the token request, passes through unchanged.
        return usingSessionSingle { session ->
            ASClient
                .requestIPToken(serverID, session.clientInfo.clientBuild)
                .flatMap { token ->
                    session.call(
                        URI_SESSION_CONNECT,
                        WampConnectRequest.Local(clientID, token, session.clientInfo)
                    )
                }
        }
            .map { response -> response.json }
            .mapError(::apiErrorFor)
            .observeOn(APIParser.sParserScheduler)
            .map { json: JsonElement? -> APIParser.fromJson(json, WampSessionInfo::class.java) }
            .observeOn(APIParser.sPostParserScheduler)
    }

    fun connectRemote(clientID: String, clientKey: String): Single<WampSessionInfo> {
        // The signature is built from clientKey and the session ID the open state carries, so
        // waitUntilOpenSingle holds back the connect call until the session reports that state.
        // Errors are mapped as in connectLocal.
        return usingSessionSingle { session ->
            session
                .waitUntilOpenSingle { openState ->
                    session
                        .call(
                            URI_SESSION_CONNECT,
                            WampConnectRequest.Remote(
                                clientID,
                                WampAPIAuthenticator.calculateSignature(
                                    clientKey,
                                    openState.sessionID
                                ),
                                session.clientInfo
                            )
                        )
                }
        }
            .map { response -> response.json }
            .mapError(::apiErrorFor)
            .observeOn(APIParser.sParserScheduler)
            .map { json: JsonElement? -> APIParser.fromJson(json, WampSessionInfo::class.java) }
            .observeOn(APIParser.sPostParserScheduler)
    }

    /*
     * Workaround for a firmware quirk: ask the server to end the session,
     * disconnect, wait until closed, then wait for the shared session source
     * to deliver a reconnected session that reaches the Open state.
     */

    fun disconnectSession(): Completable {
        // Runs four steps through concatArray, each starting only after the one before completes;
        // if the disconnect call fails, the later steps never run and the error is returned.
        return usingSessionCompletable { session ->
            val sendDisconnect =
                session.call(URI_SESSION_DISCONNECT, null).ignoreElement()
            // Closes with the should-reconnect code; waitReconnect below completes only if the
            // session source then emits another session.
            val disconnect =
                session.disconnect(
                    code = WampSession.CLOSE_CODE_SESSION_DISCONNECTED_SHOULD_RECONNECT,
                    reason = "Disconnecting as workaround for firmware quirk"
                )

            // Watches this session's state for Closed; take(1) completes on the first such state.
            val waitClosed =
                session.state
                    .filter { currentState -> currentState is WampSession.ConnectionState.Closed }
                    .take(1)
                    .ignoreElements()
            // skip(1) drops the session replayed from the cache, the one being closed, and take(1)
            // keeps the next one; switchMap follows its state until Open. If no new session is
            // emitted, this step and the whole Completable never complete.
            val waitReconnect =
                sharedSessionSource
                    .skip(1)
                    .take(1)
                    .switchMap { reconnectSession ->
                        reconnectSession.state
                            .filter { state -> state is WampSession.ConnectionState.Open }
                    }
                    .take(1)
                    .ignoreElements()
            Completable.concatArray(
                sendDisconnect,
                disconnect,
                waitClosed,
                waitReconnect
            )
        }
    }

    /**
     * Same first three steps as disconnectSession, using session.disconnect's default arguments
     * and without waiting for a new session. The 500 ms timeout covers the whole chain, including
     * getting the session; when it runs out, the Completable fails with a TimeoutException.
     */
    fun close(): Completable {
        return usingSessionCompletable { session ->
            val sendDisconnect =
                session.call(URI_SESSION_DISCONNECT, null).ignoreElement()
            val disconnect =
                session.disconnect()
            val waitClosed =
                session.state
                    .filter { currentState -> currentState is WampSession.ConnectionState.Closed }
                    .take(1)
                    .ignoreElements()
            Completable.concatArray(
                sendDisconnect,
                disconnect,
                waitClosed
            )
        }
            .timeout(500, TimeUnit.MILLISECONDS)
    }

    //endregion

    //region USER DEVICE


    fun registerClient(): Single<WampRegistrationInfo> {
        // Sends the app's install ID and the session's device name to the register endpoint and
        // parses the reply into WampRegistrationInfo.
        return usingSessionSingle { session ->
            val installID = AppConfig.uniqueInstallID()
            Timber.d("registerClient(): installID = $installID")
            session
                .call(
                    URI_CLIENTS_REGISTER,
                    WampRegistrationRequest(installID, session.clientInfo.deviceName)
                )
        }
            .map { response -> response.json }
            .observeOn(APIParser.sParserScheduler)
            .map { json: JsonElement? -> APIParser.fromJson(json, WampRegistrationInfo::class.java) }
            .observeOn(APIParser.sPostParserScheduler)
    }

    // endregion

    //region HELPERS
    private fun <T> usingSession(delegate: (WampSession) -> Observable<T>): Observable<T> {
        // take(1) uses only the session cached at subscription, so after it switchMap just mirrors
        // the delegate's stream and a later session emission cannot replace it.
        return sharedSessionSource.take(1).switchMap { session -> delegate(session) }
    }

    private fun <T> usingSessionSingle(delegate: (WampSession) -> Single<T>): Single<T> {
        // firstOrError takes the cached or first emitted session; if the source completes empty,
        // the Single fails with NoSuchElementException and delegate never runs.
        return sharedSessionSource.firstOrError().flatMap { session -> delegate(session) }
    }

    private fun usingSessionCompletable(delegate: (WampSession) -> Completable): Completable {
        // Same as usingSessionSingle, for calls that give no value.
        return sharedSessionSource.firstOrError().flatMapCompletable(delegate)
    }

    /**
     * Example: a CallError whose error URI path is /error/session/connect/unknownClient becomes
     * UnknownClientError; a CallError with any other path, or any other throwable, is returned as
     * is.
     */
    private fun apiErrorFor(throwable: Throwable): Throwable {
        val callError = throwable as? WampSession.CallError
        if (callError != null) {
            val errorUri = callError.error.errorUri
            if (errorUri.path == ERROR_PATH_SESSION_CONNECT_UNKNOWN_CLIENT) {
                // The CallError is kept as both errorDetails and cause, so its details and stack
                // trace stay reachable from the new error.
                return WampAPI.UnknownClientError(
                    callError,
                    callError
                )
            }
        }
        return throwable
    }
    //endregion
}
