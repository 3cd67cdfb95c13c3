/*
 * Puts a full-screen SurfaceView under a PlayerController overlay. Each onStart builds a new
 * player and ties it to the view model's playable states: it opens new media, seeks once to a
 * recording's resume position, and feeds the controller its data. It binds the controller to the
 * player together with the current BIF thumbnails, and reports position and errors back to the
 * view model. All of this lives in one CompositeDisposable; onStop disposes it, which saves the
 * last position and releases the player.
 */
package com.raltania.tablo.leanback.ui.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import com.google.common.base.Optional
import com.raltania.player.Player
import com.raltania.player.alticast.AlticastPlayer
import com.raltania.player.exoplayer.TabloExoPlayer
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.ui.common.provider.TabloViewModelProviderDelegate
import com.raltania.tablo.leanback.ui.player.view.PlayerController
import com.raltania.tablo.model.VariantConfig
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.ui.player.LocalExoPlayer
import com.raltania.tablo.ui.player.bif.Bif
import com.raltania.tablo.ui.player.bif.BifProvider
import com.raltania.tablo.viewmodel.common.player.PlayerVM
import com.raltania.tablo.viewmodel.common.player.VideoSession
import com.raltania.tablo.viewmodel.common.player.ViewData
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber
import java.net.URI

/**
 * Plays the [PlayerVM]'s video session into a surface, under a [PlayerController]. The player
 * lives from onStart to onStop; its last position is handed back to the view model.
 */
class PlaybackFragment : BasicPlaybackFragment() {

    companion object {
        @JvmStatic
        fun create(): PlaybackFragment = PlaybackFragment()
    }

    /**
     * The delegate looks the view model up on first read and then returns the same instance.
     */
    private val viewModel: PlayerVM by TabloViewModelProviderDelegate()
    private lateinit var surfaceView: SurfaceView
    private lateinit var controller: PlayerController
    /**
     * Non-null only between onStart and onStop.
     */
    private var disposable: CompositeDisposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        surfaceView = SurfaceView(context)
        controller = PlayerController(context)
        return FrameLayout(context).apply {
            addView(surfaceView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(controller, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    override fun onStart() {
        super.onStart()
        val context = requireContext()
        // The as? cast lets a host that is not a PlayerActivity fall back to the local ExoPlayer
        // path.
        val playerActivity = activity as? PlayerActivity
        // The Alticast variant plays through the activity's Alticast service; others play locally.
        val player: Player = if (VariantConfig.getPlayerBehaviour().isAlticastPlayer && playerActivity != null) {
            AlticastPlayer(playerActivity.alticastApi, playerActivity.alticastATSCClient.alticastPlayerListener)
        } else {
            // surfaceView is created in onCreateView, which runs before onStart, so its holder
            // exists here.
            TabloExoPlayer(LocalExoPlayer(context, surfaceView.holder, resources.displayMetrics, Unit, false))
        }
        // A recording starts at its kept position, once per session of this player.
        var resumedURI: URI? = null
        // distinctUntilChanged skips a Playable equal to the previous one. This stream is
        // subscribed twice: once below, and once through bifs.
        val sessions = viewModel.state
            .filter { it is PlayerVM.State.Playable }
            .map { it as PlayerVM.State.Playable }
            .distinctUntilChanged()

        // activity?.finish does nothing once the fragment has no activity.
        controller.onExitPlayerListener = { activity?.finish() }
        controller.onChannelChangerClickedListener = { channelPath -> viewModel.watch(channelPath) }
        (controller.configurationContainer.getCommercialSkipToggle() as CompoundButton).setOnCheckedChangeListener { _, checked ->
            controller.autoSkipCommercialsEnabled = checked
        }

        disposable = compositeDisposable {
            +sessions
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe { state ->
                    val tabloSession = state.session as? VideoSession.TabloVideoSession
                    controller.viewData = state.viewData.orNull()
                    controller.isChannelPlayback = tabloSession?.isChannelPlayback ?: false
                    controller.commercialCutInfo = when (tabloSession) {
                        is VideoSession.TabloVideoSession.HLS -> tabloSession.commercialCutInfo
                        is VideoSession.TabloVideoSession.LocalMPEG2 -> tabloSession.commercialCutInfo
                        null -> null
                    }
                    // Media is reopened only when the URI differs from what the player already
                    // has, so a repeated state for the same media does not restart playback.
                    if (player.currentMediaURI != state.session.mediaURI) {
                        player.openMedia(state.session.mediaURI)
                    }
                    val resumeMs = (state.viewData.orNull() as? ViewData.Recording)?.resumePositionMs
                    // resumedURI is local to this onStart, so the seek runs once per media URI for
                    // this player. A later state for the same URI does not seek again. Moving to
                    // another URI and then back seeks again.
                    if (resumeMs != null && resumedURI != state.session.mediaURI) {
                        resumedURI = state.session.mediaURI
                        player.seek(resumeMs)
                    }
                }

            +bindController(player, bifs(sessions.map { it.session }))

            +viewModel.serverSupportsCommercialSkip
                .observeOn(AndroidSchedulers.mainThread())
                .safeSubscribe { controller.commercialSkipFeatureEnabled = it }

            +player.subscribePositionMs().safeSubscribe { viewModel.notifyPlaybackPositionChanged(it) }
            +player.subscribePlayerErrors().safeSubscribe { viewModel.notifyPlayerError(it) }

            // Runs when the composite is disposed in onStop. The position is read and committed
            // only if it is above zero, and this happens before release because the player is not
            // read after release.
            onDispose {
                if (player.positionMs > 0L) {
                    viewModel.commitPlayPositionUpdate(player.positionMs)
                }
                player.release()
            }
        }
        // Gives the controller focus so remote-control keys reach it at once.
        controller.requestFocus()
    }

    override fun onStop() {
        super.onStop()
        // Setting the field to null after dispose makes a second onStop do nothing.
        disposable?.dispose()
        disposable = null
    }

    /**
     * Binds the controller to the player again for each BIF, dropping the previous binding.
     */
    private fun bindController(player: Player, bifs: Observable<Optional<Bif>>): Disposable {
        // binding holds the controller binding for the latest BIF. Each emission disposes the old
        // binding before making a new one. The Disposable.fromAction part disposes the last
        // binding when the returned composite is disposed.
        var binding: Disposable? = null
        return CompositeDisposable(
            bifs.observeOn(AndroidSchedulers.mainThread()).safeSubscribe { bif ->
                binding?.dispose()
                binding = controller.bindPlayer(player, bif)
            },
            Disposable.fromAction { binding?.dispose() }
        )
    }

    private fun bifs(sessions: Observable<VideoSession>): Observable<Optional<Bif>> {
        val provider = try {
            // A BifProvider that cannot be built is logged and left null, and from then on every
            // session gets an absent BIF.
            BifProvider(requireContext())
        } catch (e: Exception) {
            Timber.e(e, "PlaybackFragment: BIFs will not be available")
            null
        }
        // switchMap drops the BIF load for the previous session when a new session arrives.
        // startWithItem emits absent first, so the controller is bound even before any session or
        // BIF exists.
        return sessions.switchMap { session ->
            val bifUri = when (session) {
                is VideoSession.TabloVideoSession.HLS -> session.bifURI
                is VideoSession.TabloVideoSession.LocalMPEG2 -> session.bifURI
                else -> null
            }
            if (bifUri == null || provider == null) {
                // Sessions without a BIF URI, and all sessions when there is no provider, get
                // absent.
                Observable.just(Optional.absent())
            } else {
                // A failed BIF load becomes absent instead of ending the stream, so later sessions
                // still get BIFs.
                provider.get(bifUri).map { Optional.of(it) }.onErrorReturnItem(Optional.absent())
            }
        }.startWithItem(Optional.absent())
    }
}
