package com.raltania.tablo.ui.player

import android.app.Application
import android.content.Context
import android.util.DisplayMetrics
import androidx.lifecycle.AndroidViewModel
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.common.base.Optional
import com.raltania.player.Player
import com.raltania.player.exoplayer.TabloExoPlayer
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.model.api.APIParser
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.objects.player.CutInfo
import com.raltania.tablo.ui.player.bif.Bif
import com.raltania.tablo.ui.player.bif.BifProvider
import com.raltania.tablo.ui.player.cast.CastCoordinator
import com.raltania.tablo.ui.player.cast.CastPlayer
import com.raltania.tablo.viewmodel.common.player.PlayerVM
import com.raltania.tablo.viewmodel.common.player.VideoSession
import com.raltania.tablo.viewmodel.common.player.ViewData
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import timber.log.Timber

/**
 * Plays the player view model's video session: on this device into the view's video surface, or
 * on the cast device while a cast session is active. It hands out the current player, the BIF
 * (thumbnails) of the session and the commercial cut controller.
 */
class PlaybackCoordinator(
    application: Application,
    private val viewModel: PlayerVM,
    private val castCoordinator: CastCoordinator
) : AndroidViewModel(application) {

    /**
     * Its cut info is replaced each time a session is opened.
     */
    val cutTransitionController = CutTransitionController()

    /**
     * A late subscriber gets the latest player at once.
     */
    private val playerSubject = BehaviorSubject.create<Player>()
    val playerSource: Observable<Player> = playerSubject

    /**
     * Starts absent, so subscribers see no BIF until one has loaded.
     */
    private val bifSubject = BehaviorSubject.createDefault(Optional.absent<Bif>())
    val bif: Observable<Optional<Bif>> = bifSubject

    /**
     * If the provider cannot be created, only thumbnails are lost: the error is logged and the
     * provider is null.
     */
    private val bifProvider: BifProvider? = try {
        BifProvider(application)
    } catch (e: Exception) {
        Timber.e(e, "PlaybackCoordinator: BIFs will not be available")
        null
    }

    /** The player in use, until it is released. */
    private var currentPlayer: Player? = null

    /**
     * Creates the player for the current playback location and ties it to the view: a local
     * player renders into the view's surface. The player is released when the location changes
     * and when the binding is disposed.
     */
    fun bind(context: Context, displayMetrics: DisplayMetrics, view: TabloPlaybackView): Disposable = compositeDisposable {
        +castCoordinator.playbackLocation
            .distinctUntilChanged()
            .switchMap { location ->
                when (location) {
                    is CastCoordinator.PlaybackLocation.Local -> Observable.just(
                        Optional.of<Player>(createLocalPlayer(context, displayMetrics, view))
                    )
                    is CastCoordinator.PlaybackLocation.Remote -> castCoordinator.activeRemoteMediaClient
                        .take(1)
                        .map { client -> client.transform<Player> { CastPlayer(it!!) } }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { player ->
                releasePlayer()
                // Each location change lands here on the main thread, and the previous player is
                // released before the new one is kept. Locations are compared first, so a repeated
                // Local, or a Remote with the same device name, makes no new player; a remote
                // player uses only the media client present at the switch.
                currentPlayer = player.orNull()
                // An absent player, a remote session with no media client, is not emitted, so
                // playerSource subscribers get no new value.
                if (player.isPresent) {
                    playerSubject.onNext(player.get())
                }
            }

        +playerSource
            .switchMap { it.subscribeVideoDimensions() }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { dimensions ->
                view.applyVideoDimensions(dimensions.width, dimensions.height)
            }

        +playerSource
            .switchMap { it.subscribePositionMs() }
            .safeSubscribe { positionMs ->
                viewModel.notifyPlaybackPositionChanged(positionMs)
            }

        +playerSource
            .switchMap { it.subscribePlayerErrors() }
            .safeSubscribe { error ->
                viewModel.notifyPlayerError(error)
            }

        // Disposing the binding releases the player too, so an unbound view leaves none playing.
        onDispose { releasePlayer() }
    }

    /**
     * Opens the view model's video session in the current player, and loads its BIF and cut info.
     * A recording starts at its kept position, once per session and player, when its view data has
     * come; a cast device loads it there, with the metadata that resuming from the cast reads.
     */
    fun openVideoSession(view: TabloPlaybackView): Disposable = compositeDisposable {
        // Only playable states count, and an equal state does not run the steps again.
        val states = viewModel.state
            .filter { it is PlayerVM.State.Playable }
            .map { it as PlayerVM.State.Playable }
            .distinctUntilChanged()
        val sessions = states.map { it.session }.distinctUntilChanged()
        // These pairs belong to this subscription, so each call to openVideoSession opens and
        // starts again.
        var opened: Pair<VideoSession, Player>? = null
        var started: Pair<VideoSession, Player>? = null

        +Observable.combineLatest(states, playerSource) { state, player -> state to player }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { (state, player) ->
                val session = state.session
                // Only Tablo sessions carry cut info, a channel flag and a BIF; other sessions get
                // null and false.
                val tabloSession = session as? VideoSession.TabloVideoSession
                val cutInfo = when (tabloSession) {
                    is VideoSession.TabloVideoSession.HLS -> tabloSession.commercialCutInfo
                    is VideoSession.TabloVideoSession.LocalMPEG2 -> tabloSession.commercialCutInfo
                    null -> null
                }
                // Opens once per session and player pair, so a later state for the same pair, such
                // as view data arriving, does not reopen the media. A cast player loads in the
                // start step instead, where the resume position is known.
                if (opened != session to player) {
                    opened = session to player
                    view.isChannelPlayback = tabloSession?.isChannelPlayback ?: false
                    view.commercialCutInfo = cutInfo
                    cutTransitionController.cutInfo = cutInfo
                    if (player !is CastPlayer) player.openMedia(session.mediaURI)
                }
                // Starting waits until view data has loaded, so a recording's kept position is
                // known; this happens once per pair.
                if (started != session to player && !state.viewData.isLoading) {
                    started = session to player
                    // Only recordings have a resume position; other media starts at the beginning
                    // on a cast device and where it opened locally.
                    val resumeMs = (state.viewData.orNull() as? ViewData.Recording)?.resumePositionMs
                    if (player is CastPlayer) {
                        // Autoplay and the start position go in the load request; without a resume
                        // position the cast device starts at 0.
                        player.openCastMedia(castMediaInfo(session, cutInfo), MediaLoadOptions.Builder()
                            .setAutoplay(true)
                            .setPlayPosition(resumeMs ?: 0L)
                            .build())
                    } else if (resumeMs != null) {
                        // Seeks the local player after its media was opened above.
                        player.seek(resumeMs)
                    }
                }
            }

        +sessions
            .switchMap { session ->
                val bifUri = when (session) {
                    is VideoSession.TabloVideoSession.HLS -> session.bifURI
                    is VideoSession.TabloVideoSession.LocalMPEG2 -> session.bifURI
                    else -> null
                }
                // Copied to a local so the null check holds for the call below.
                val provider = bifProvider
                if (bifUri == null || provider == null) {
                    // Sessions without a BIF, or with no provider, emit absent and clear the
                    // previous session's BIF.
                    Observable.just(Optional.absent())
                } else {
                    // A newer session drops a load still running; a load error becomes absent, so
                    // the stream goes on.
                    provider.get(bifUri)
                        .map { Optional.of(it) }
                        .onErrorReturnItem(Optional.absent())
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { bif ->
                bifSubject.onNext(bif)
            }
    }

    /**
     * Saves where the current media stands, so it resumes there.
     */
    fun saveLiveState() {
        // With no player nothing is saved.
        val positionMs = currentPlayer?.positionMs ?: return
        // A position of 0 is never committed.
        if (positionMs > 0L) {
            viewModel.commitPlayPositionUpdate(positionMs)
        }
    }

    /** The session's media for a cast device: its URL as the content id, the media's object path and the cut info. */
    private fun castMediaInfo(session: VideoSession, cutInfo: CutInfo?): MediaInfo {
        val metadata = MediaMetadata()
        // The resume-from-cast side reads these keys, so their names must stay as they are.
        metadata.putString("Tablo.CastController.METADATA_KEY_CONTENT_ID", session.mediaURI.toString())
        (viewModel.activeMedia as? PlayerVM.PlayableMedia.ApiObject)?.let {
            // Serialized with the API parser's Gson, so the reader can parse it back with the same
            // setup.
            metadata.putString("Tablo.CastController.METADATA_KEY_MEDIA_OBJECT_PATH", APIParser.createGson().toJson(it.objectPath))
        }
        cutInfo?.let { metadata.putString("Tablo.CastController.METADATA_KEY_CUT_INFO_JSON", APIParser.createGson().toJson(it)) }
        // The media URL is also the content id.
        return MediaInfo.Builder(session.mediaURI.toString()).setMetadata(metadata).build()
    }

    /**
     * Releases the player if the view model goes before the binding is disposed.
     */
    override fun onCleared() {
        super.onCleared()
        releasePlayer()
    }

    private fun createLocalPlayer(context: Context, displayMetrics: DisplayMetrics, view: TabloPlaybackView): Player {
        // No audio capabilities are given (Unit) and surround passthrough is off.
        val exoPlayer = LocalExoPlayer(context, view.videoSurface.holder, displayMetrics, Unit, false)
        return TabloExoPlayer(exoPlayer)
    }

    private fun releasePlayer() {
        // Can be called more than once; after the first call there is no player to release.
        currentPlayer?.release()
        currentPlayer = null
    }
}
