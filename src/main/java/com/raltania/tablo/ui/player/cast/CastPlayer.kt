/*
 * Adapts a Cast RemoteMediaClient to the app's Player interface so a Cast receiver can be driven
 * like a local player. Position and duration come from a progress listener that init registers at
 * a 500 ms interval. They are cached in BehaviorSubjects, which back both the getters and the
 * subscribe streams, and release() removes that listener. Commands are forwarded to the client,
 * and state, buffering and playing are read live from the client on each access.
 */
package com.raltania.tablo.ui.player.cast

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.raltania.player.Player
import com.raltania.player.exoplayer.IExoPlayer
import com.raltania.tablo.viewmodel.formatters.DisplayFormatter
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.net.URI
import java.util.concurrent.TimeUnit
import timber.log.Timber

class CastPlayer(private val remoteMediaClient: RemoteMediaClient) : Player {

    /**
     * Seeded with 0 so the getters and new subscribers see a value before the receiver reports any
     * progress.
     */
    private val positionMsSubject = BehaviorSubject.createDefault(0L)
    private val durationMsSubject = BehaviorSubject.createDefault(0L)

    /**
     * The client supplies both values in milliseconds, and each callback pushes to both subjects
     * even when nothing changed.
     */
    private val progressListener = RemoteMediaClient.ProgressListener { progressMs, durationMs ->
        positionMsSubject.onNext(progressMs)
        durationMsSubject.onNext(durationMs)
    }

    init {
        // The listener stays registered until release(), so every CastPlayer has to be released to
        // stop the updates.
        remoteMediaClient.addProgressListener(progressListener, 500)
    }

    override fun openMedia(mediaUri: URI) {
        Timber.d("openMedia() mediaUri = $mediaUri")
        // Only the content id is set and there is no metadata, so a later openCastMedia finds no
        // current key and always loads.
        val mediaInfo = MediaInfo.Builder(
            mediaUri.toString()
        ).build()

        val mediaLoadOptions = MediaLoadOptions.Builder()
            .setAutoplay(true)
            .build()

        remoteMediaClient.load(
            mediaInfo,
            mediaLoadOptions
        )

        // Fires as soon as the load request is sent, without waiting for the receiver to render
        // anything.
        onFirstFrameRenderedListener?.invoke()
    }

    fun openCastMedia(
        mediaInfo: MediaInfo,
        loadOptions: MediaLoadOptions = DEFAULT_LOAD_OPTIONS,
        doNothingIfAlreadyPlayingSameMedia: Boolean = true
    ) {
        // The content id under this metadata key identifies the item; it is compared with the
        // client's current item to decide whether to skip the load.
        val castItemCacheKey = mediaInfo.metadata?.getString("Tablo.CastController.METADATA_KEY_CONTENT_ID")
        // Null when the client has no media info or metadata, which counts as a different item.
        val currentItemCacheKey = remoteMediaClient.mediaInfo?.metadata?.getString("Tablo.CastController.METADATA_KEY_CONTENT_ID")

        // A null key never matches, so media without a content id is always loaded.
        if (doNothingIfAlreadyPlayingSameMedia && castItemCacheKey != null && castItemCacheKey == currentItemCacheKey) {
            // For example, passing the same item twice with the default flag makes the second call
            // return here without restarting playback; passing false forces a reload.
            return
        }

        remoteMediaClient.load(
            mediaInfo,
            loadOptions
        )
    }

    override fun pause() {
        remoteMediaClient.pause()
    }

    override fun play() {
        remoteMediaClient.play()

        // Fires on every play call, not only the first.
        onFirstFrameRenderedListener?.invoke()
    }

    override fun stop() {}

    override fun release() {
        remoteMediaClient.removeProgressListener(progressListener)
    }

    override fun togglePlayback() {
        if (!isPlaying) play() else pause()
    }

    override fun seek(positionMs: Long) {
        Timber.d("seek() position = ${DisplayFormatter.formattedIntervalMillis(positionMs)}")

        // RESUME_STATE_UNCHANGED keeps paused media paused and playing media playing after the
        // jump.
        val mediaSeekOptions = MediaSeekOptions.Builder()
            .setPosition(positionMs)
            .setResumeState(MediaSeekOptions.RESUME_STATE_UNCHANGED)
            .build()

        remoteMediaClient.seek(mediaSeekOptions)

        onFirstFrameRenderedListener?.invoke()
    }

    override fun setClosedCaptionsEnabled(enabled: Boolean) = false

    override var onStateChangeListener: ((Player.State) -> Unit)? = null

    override var onFirstFrameRenderedListener: (() -> Unit)? = null

    /**
     * Cached from the last progress callback, so it can trail the receiver by about one update
     * interval.
     */
    override val positionMs
        get() = positionMsSubject.value

    override val durationMs
        get() = durationMsSubject.value

    override val isBuffering
        get() = remoteMediaClient.isBuffering

    override val isPlaying
        get() = remoteMediaClient.isPlaying

    /**
     * Mirrors positionMs, so the buffered position always equals the playback position.
     */
    override val bufferedPositionMs: Long
        get() = positionMs

    override val state: Player.State
        get() = when {
            // Order matters: a finished idle state wins, and buffering is checked before playing.
            // The else branch covers every case where none of these flags hold.
            remoteMediaClient.idleReason == MediaStatus.IDLE_REASON_FINISHED -> Player.State.PlaybackComplete
            remoteMediaClient.isBuffering -> Player.State.Buffering
            remoteMediaClient.isPlaying -> Player.State.Started
            remoteMediaClient.isPaused -> Player.State.Paused
            else -> Player.State.Prepared
        }

    override val currentMediaURI: URI?
        get() = remoteMediaClient.currentItem?.media?.contentId?.let { URI.create(it) }

    /**
     * Hands out the subject typed as Observable, so subscribers get the latest value at once and
     * then each update, but cannot push values.
     */
    override fun subscribePositionMs(): Observable<Long> = positionMsSubject

    override fun subscribeDurationMs(): Observable<Long> = durationMsSubject

    override fun subscribeBufferedPositionMs(): Observable<Long> = subscribePositionMs()

    override fun subscribeCaptionsTrackAvailable(): Observable<Boolean> {
        return Observable.just(false)
    }

    override fun subscribeClosedCaptionCues(): Observable<List<IExoPlayer.CueHolder>> {
        return Observable.empty()
    }

    override fun subscribeVideoDimensions(): Observable<Player.VideoDimensions> {
        // Emits one fixed value, an unknown size of -1 by -1 with a 16:9 ratio, and then
        // completes.
        return Observable.just(
            Player.VideoDimensions(
                width = -1,
                height = -1,
                aspectRatio = 16f / 9f
            )
        )
    }

    override fun subscribePlayerErrors(): Observable<Throwable> {
        return Observable.empty()
    }

    override fun subscribePlayerState(): Observable<Player.State> {
        // Ticks every 500 ms starting at once, and each tick reads the current state on the main
        // thread, so subscribers get a value on every tick.
        return Observable.interval(0, 500, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .map { state }
    }

    companion object {
        /**
         * Shared by openCastMedia callers that omit loadOptions; autoplay starts playback once
         * loading finishes.
         */
        private val DEFAULT_LOAD_OPTIONS = MediaLoadOptions.Builder().setAutoplay(true).build()
    }

}
