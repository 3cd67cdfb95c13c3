/*
 * Turns Cast framework callbacks into shared Rx streams of the connection state and the current
 * cast session. Each base stream registers its listener on the main thread when first subscribed,
 * emits the current value at once, and removes the listener when the last subscriber leaves;
 * replay(1) hands a late subscriber the latest value. The media client and playback location
 * streams are plain maps of the session stream, so they change only when a session event arrives.
 */
package com.raltania.tablo.ui.player.cast

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.common.base.Optional
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import javax.inject.Inject

/**
 * Follows the Google Cast state of the app: whether cast devices are around, the active cast
 * session and its media client, and so where playback happens. Listeners are registered with the
 * cast context only while something subscribes.
 */
class CastCoordinator @Inject constructor(private val castContext: CastContext) {

    /**
     * NO_DEVICES_AVAILABLE also covers any cast state value that connectionStateOf does not
     * recognise.
     */
    enum class ConnectionState {
        NO_DEVICES_AVAILABLE,
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED
    }

    sealed class PlaybackLocation {
        object Local : PlaybackLocation()
        data class Remote(val deviceName: String) : PlaybackLocation()
    }

    /**
     * Repeated states are dropped before the value is cached, so subscribers hear only
     * transitions.
     */
    val connectionState: Observable<ConnectionState> = Observable
        .create<ConnectionState> { emitter ->
            val listener = CastStateListener { emitter.onNext(connectionStateOf(it)) }
            castContext.addCastStateListener(listener)
            // The cancellable runs when refCount falls to zero subscribers, which detaches the
            // listener from the cast context.
            emitter.setCancellable { castContext.removeCastStateListener(listener) }
            // The current state is emitted after registering, so a subscriber gets a value even if
            // no callback ever fires.
            emitter.onNext(connectionStateOf(castContext.castState))
        }
        .subscribeOn(AndroidSchedulers.mainThread())
        .distinctUntilChanged()
        .replay(1)
        .refCount()

    /**
     * True once cast devices are found, the moment to introduce the cast button.
     */
    val shouldShowIntroductoryOverlay: Observable<Boolean> = connectionState
        .map { it != ConnectionState.NO_DEVICES_AVAILABLE }
        .distinctUntilChanged()

    /**
     * Reads the current session synchronously, without subscribing or waiting for any callback.
     */
    val activeCastSessionImmediate: CastSession?
        get() = castContext.sessionManager.currentCastSession

    val activeCastSession: Observable<Optional<CastSession>> = Observable
        .create<Optional<CastSession>> { emitter ->
            val listener = object : SessionManagerListener<CastSession> {
                override fun onSessionStarted(session: CastSession, sessionId: String) = emitter.onNext(Optional.of(session))
                override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = emitter.onNext(Optional.of(session))
                override fun onSessionEnded(session: CastSession, error: Int) = emitter.onNext(Optional.absent())
                // A suspended session counts as none here, the same as an ended or failed one.
                override fun onSessionSuspended(session: CastSession, reason: Int) = emitter.onNext(Optional.absent())
                override fun onSessionStartFailed(session: CastSession, error: Int) = emitter.onNext(Optional.absent())
                override fun onSessionResumeFailed(session: CastSession, error: Int) = emitter.onNext(Optional.absent())
                // Starting, ending and resuming emit nothing, so the last value stands through a
                // transition until its outcome callback arrives.
                override fun onSessionStarting(session: CastSession) {}
                override fun onSessionEnding(session: CastSession) {}
                override fun onSessionResuming(session: CastSession, sessionId: String) {}
            }
            val sessionManager = castContext.sessionManager
            sessionManager.addSessionManagerListener(listener, CastSession::class.java)
            emitter.setCancellable { sessionManager.removeSessionManagerListener(listener, CastSession::class.java) }
            // Emits the session present at subscription time, or absent when there is none.
            emitter.onNext(Optional.fromNullable(sessionManager.currentCastSession))
        }
        .subscribeOn(AndroidSchedulers.mainThread())
        .replay(1)
        .refCount()

    /**
     * Absent both when there is no session and when the session has no media client.
     */
    val activeRemoteMediaClient: Observable<Optional<RemoteMediaClient>> = activeCastSession
        .map { session -> Optional.fromNullable(session.orNull()?.remoteMediaClient) }

    val playbackLocation: Observable<PlaybackLocation> = activeCastSession
        .map { session ->
            val castSession = session.orNull()
            // A session that exists but is not connected counts as Local. A connected session
            // whose castDevice is null gives Remote with an empty name.
            if (castSession != null && castSession.isConnected) {
                PlaybackLocation.Remote(castSession.castDevice?.friendlyName.orEmpty())
            } else {
                PlaybackLocation.Local
            }
        }

    private fun connectionStateOf(castState: Int): ConnectionState = when (castState) {
        CastState.CONNECTED -> ConnectionState.CONNECTED
        CastState.CONNECTING -> ConnectionState.CONNECTING
        CastState.NOT_CONNECTED -> ConnectionState.NOT_CONNECTED
        else -> ConnectionState.NO_DEVICES_AVAILABLE
    }
}
