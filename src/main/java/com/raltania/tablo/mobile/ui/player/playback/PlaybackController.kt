/*
 * Runs the video player screen. It builds a PlaybackControllerView, gets a PlaybackCoordinator
 * through a ViewModelProvider factory and connects the coordinator's player, cast, thumbnail and
 * preference streams to that view. onSetupBindings puts every stream into one CompositeDisposable.
 * The coordinator can emit more than one Player, and each new one replaces the previous player's
 * bindings and control callbacks. The current Bif is opened on resume and when the view is
 * created, and closed on pause and when the view is destroyed.
 */
package com.raltania.tablo.mobile.ui.player.playback

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.cast.framework.CastButtonFactory
import com.raltania.player.Player
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.mobile.ui.BaseMobileActivity
import com.raltania.tablo.mobile.ui.common.MobileController
import com.raltania.tablo.mobile.ui.injection.MobileInjection
import com.raltania.tablo.mobile.ui.viewmodel.TabloVMProviderDelegate
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.preferences.GlobalPreferences
import com.raltania.tablo.ui.player.PlaybackCoordinator
import com.raltania.tablo.ui.player.bif.Bif
import com.raltania.tablo.ui.player.bif.BifProvider
import com.raltania.tablo.ui.player.cast.CastCoordinator
import com.raltania.tablo.viewmodel.common.player.PlayerPreferences
import com.raltania.tablo.viewmodel.common.player.PlayerVM
import com.raltania.tablo.viewmodel.common.player.ViewData
import com.raltania.tablo.viewmodel.types.Loaded
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.net.URI
import javax.inject.Inject
import kotlin.math.max
import timber.log.Timber

class PlaybackController(args: Bundle? = null) : MobileController(args) {

    /**
     * Filled in by the injection call in init, so it is set before createPlaybackCoordinator
     * passes it to the coordinator.
     */
    @Inject lateinit var castCoordinator: CastCoordinator

    internal val viewModel: PlayerVM by TabloVMProviderDelegate(PlayerVM::class)
    /**
     * Bindings for the current player only; bindPlayerControls disposes them when playerSource
     * emits a new player.
     */
    private var playerBindingDisposable: Disposable? = null
    internal lateinit var view: PlaybackControllerView
    internal lateinit var playbackCoordinator: PlaybackCoordinator
    private var bifProvider: BifProvider? = null
    /**
     * Assigning the same instance does nothing, so a Bif is not closed and reopened. Otherwise the
     * old one is closed before the new one is opened and handed to the view. The setter reads the
     * lateinit view, so it must not run before onCreateView.
     */
    private var bif: Bif? = null
        set(value) {
            if (field == value) return
            field?.close()
            field = value
            // openBifSafe ignores null, so clearing the field only closes the previous Bif.
            openBifSafe(value)
            view.bif = value
        }

    init {
        MobileInjection.get().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        view = PlaybackControllerView(inflater.context)
        return view
    }

    override fun onViewCreated(v: View) {
        // Both are set before the super call, because onSetupBindings and the pause callback read
        // playbackCoordinator as a lateinit.
        playbackCoordinator = createPlaybackCoordinator()
        bifProvider = createBifProvider(v.context)
        super.onViewCreated(v)
        CastButtonFactory.setUpMediaRouteButton(v.context, view.controls.mediaRouteButton)

        view.onBackClickedListener = {
            activity?.finish()
        }

        // Reopens a Bif kept from an earlier view, which onDestroyView only closed. This does
        // nothing when there is none or it is already open.
        openBifSafe(bif)
    }

    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        // Reopens the Bif that onActivityPaused closed.
        openBifSafe(bif)
    }

    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        bif?.close()
        playbackCoordinator.saveLiveState()
    }

    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)
    }

    override fun onDestroyView(view: View) {
        super.onDestroyView(view)
        // Only closes the Bif and keeps the reference, so a recreated view can reopen it in
        // onViewCreated.
        bif?.close()
    }

    override fun onSetupBindings(context: Context, disposable: CompositeDisposable) {
        val displayMetrics = createDisplayMetrics()
        // Every subscription goes into the caller's composite, so disposing it stops all of them
        // together.
        disposable.addAll(
            playbackCoordinator.bind(context, displayMetrics, view),
            playbackCoordinator.openVideoSession(view),
            bindPlayerControls(),
            bindActivityConfigurationChanges(),
            bindBif(),
            bindContentMediaInfo(),
            bindCastStatus(),
            bindDismissPlayerOnPlaybackCompletes()
        )
    }

    /**
     * playerSource may emit several players over time. Each emission disposes the previous
     * player's bindings and builds new ones on the main thread.
     */
    private fun bindPlayerControls(): Disposable {
        return playbackCoordinator.playerSource
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { player ->
                playerBindingDisposable?.dispose()

                val disposable = bindPlayerControlsInner(player)
                // Also passed to addDisposable. The field keeps its own reference so the next
                // emission can dispose it directly.
                addDisposable { disposable }

                playerBindingDisposable = disposable
            }
    }

    private fun bindPlayerControlsInner(player: Player): Disposable {
        // Collects every subscription for this one player, so one dispose call releases them all.
        return compositeDisposable {
            +player.subscribePlayerState().safeSubscribe { playerState ->
                view.isPlaying = playerState is Player.State.Started

                // Buffering shows only when the state is below Started and no cut skip is running.
                // For example, a player still preparing shows it, but the pause caused by skipping
                // a cut does not.
                val isBuffering = !playerState.isAtLeast(Player.State.Started) &&
                    // Only show buffering while no cut skip is in progress.
                    !playbackCoordinator.cutTransitionController.isCutSkipInProgress
                view.isBuffering = isBuffering
            }

            +player.subscribePositionMs().safeSubscribe { positionMs ->
                if (view.controls.isSeekInProgress) return@safeSubscribe
                // While the user drags the seek bar, player positions are ignored so the thumb is
                // not pulled back.
                view.controls.position = positionMs

                (viewModel.activeMedia as? PlayerVM.PlayableMedia.ApiObject)
                    ?.objectPath?.kind?.isChannel() ?: return@safeSubscribe
            }

            +player.subscribeBufferedPositionMs().safeSubscribe { duration ->
                view.controls.bufferedPosition = duration
            }

            +player.subscribeDurationMs().safeSubscribe { duration ->
                view.controls.duration = max(0L, duration)
            }

            +player.subscribeClosedCaptionCues().safeSubscribe { cues ->
                view.setCues(cues)
            }

            +bindClosedCaptionsVisible()

            +bindAutoSkipCommercialsEnabled()

            +bindCutTransitionController(player)

            +bindMediaRouteButtonVisibility()

            // These lambdas capture this player. Reassigning them for each new player means the
            // controls always drive the latest one.
            view.controls.onPlayPauseClicked = {
                player.togglePlayback()
            }
            view.controls.onSeekPerformed = { positionMs ->
                player.seek(positionMs)
            }
            // The offset is added to the current position. At 65_000 ms this seeks to 55_000, and
            // at 4_000 ms it passes -6_000 to seek, because nothing here clamps it.
            view.controls.onSkipBackwardClicked = {
                player.seek(player.positionMs + QUICK_SKIP_BACKWARDS_OFFSET_MS)
            }
            view.controls.onSkipForwardClicked = {
                player.seek(player.positionMs + QUICK_SKIP_FORWARDS_OFFSET_MS)
            }

            // This only writes the inverted preference. The view's flag changes when
            // bindClosedCaptionsVisible observes the same key.
            view.controls.onToggleCaptionsClicked = {
                GlobalPreferences.get().writeBoolean(
                    "com.raltania.tablo.viewmodel.common.player.CLOSED_CAPTIONS",
                    !view.isClosedCaptionsEnabled
                )
            }

            // Works like the captions toggle, through the key that bindAutoSkipCommercialsEnabled
            // observes.
            view.controls.onToggleComskipClicked = {
                GlobalPreferences.get().writeBoolean(
                    "com.raltania.tablo.viewmodel.common.player.COMMERCIAL_SKIP",
                    !view.isAutoSkipCommercialsEnabled
                )
            }

            view.playbackSurface.skipAheadButton.setOnClickListener {
                playbackCoordinator.cutTransitionController.skipAhead()
                // Hidden at once instead of waiting for observeSkipAheadAvailable to emit again.
                view.playbackSurface.skipAheadButton.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The skip-ahead button is visible only when a skip is available and none is already in
     * progress. Every other combination makes it INVISIBLE, which keeps its layout space.
     */
    internal fun bindCutTransitionController(player: Player): Disposable {
        val controller = playbackCoordinator.cutTransitionController
        return compositeDisposable {
            +controller.bindPlayer(player)
            +controller.observeSkipAheadAvailable.safeSubscribe { skipAheadAvailable ->
                if (skipAheadAvailable && !controller.skipInProgress) {
                    view.playbackSurface.skipAheadButton.visibility = View.VISIBLE
                } else {
                    view.playbackSurface.skipAheadButton.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Only NO_DEVICES_AVAILABLE hides the cast button, using GONE so it takes no space. Every
     * other connection state shows it.
     */
    internal fun bindMediaRouteButtonVisibility(): Disposable {
        return castCoordinator.connectionState
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { connectionState ->
                val visibility = if (connectionState == CastCoordinator.ConnectionState.NO_DEVICES_AVAILABLE) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                view.controls.mediaRouteButton.visibility = visibility
            }
    }

    /**
     * The default is true only when the preference's DEFAULT is ENABLED. distinctUntilChanged
     * stops repeated values from being re-applied to the view.
     */
    internal fun bindClosedCaptionsVisible(): Disposable {
        return GlobalPreferences.get()
            .subscribeBoolean(
                "com.raltania.tablo.viewmodel.common.player.CLOSED_CAPTIONS",
                PlayerPreferences.ClosedCaptions.DEFAULT == PlayerPreferences.ClosedCaptions.ENABLED
            )
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { enabled ->
                view.isClosedCaptionsEnabled = enabled
            }
    }

    /**
     * Same pattern as captions, using the commercial-skip key and default.
     */
    internal fun bindAutoSkipCommercialsEnabled(): Disposable {
        return GlobalPreferences.get()
            .subscribeBoolean(
                "com.raltania.tablo.viewmodel.common.player.COMMERCIAL_SKIP",
                PlayerPreferences.CommercialSkip.DEFAULT == PlayerPreferences.CommercialSkip.ENABLED
            )
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { enabled ->
                view.isAutoSkipCommercialsEnabled = enabled
            }
    }

    private fun bindActivityConfigurationChanges(): Disposable {
        // Returns an empty composite when the host is not a BaseMobileActivity, so onSetupBindings
        // still gets a non-null disposable.
        val activity = (activity as? BaseMobileActivity) ?: return CompositeDisposable()
        return activity.subscribeConfigurationChanges()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe {
                // Called on every configuration change so the view can react to display changes.
                view.notifyDisplayChanged()
            }
    }

    private fun bindBif(): Disposable {
        // An absent value becomes null, and the bif setter then closes the previous Bif.
        return playbackCoordinator.bif
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { bif ->
                this.bif = bif.orNull()
            }
    }

    /**
     * Every non-Playable state is mapped to loading, which clears the controls.
     * distinctUntilChanged runs after this mapping, so repeated loading states are dropped.
     */
    private fun bindContentMediaInfo(): Disposable {
        return viewModel.state
            .map {
                if (it is PlayerVM.State.Playable) {
                    it.viewData
                } else {
                    Loaded.loading()
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .safeSubscribe { viewData ->
                val content = if (viewData.isDone) viewData.value else null

                // Only recordings supply a cast poster: posterUri for a movie and showPosterUri
                // for a show. Channels, empty data and unfinished loads give null.
                val castImageUri: URI? = when (content) {
                    is ViewData.Recording.Movie -> content.posterUri
                    is ViewData.Recording.Show -> content.showPosterUri
                    is ViewData.Channel, is ViewData.Empty, null -> null
                }

                view.controls.viewData = content
                view.playbackSurface.setCastImageOverlayUri(castImageUri)
            }
    }

    private fun bindCastStatus(): Disposable {
        return castCoordinator.playbackLocation
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { location ->
                val isCasting = location is CastCoordinator.PlaybackLocation.Remote
                view.isCasting = isCasting
                // An empty name is sent whenever playback is local.
                val deviceName = if (isCasting) {
                    (location as CastCoordinator.PlaybackLocation.Remote).deviceName
                } else {
                    ""
                }
                view.castDeviceName = deviceName
            }
    }

    private fun bindDismissPlayerOnPlaybackCompletes(): Disposable {
        // switchMap drops the previous player's state stream when a new player arrives, so only
        // the current player reaching PlaybackComplete closes the activity.
        return playbackCoordinator.playerSource
            .switchMap {
                it.subscribePlayerState().distinctUntilChanged()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { state ->
                if (state is Player.State.PlaybackComplete) activity?.finish()
            }
    }

    /**
     * Without an activity or display, the metrics keep DisplayMetrics defaults.
     */
    private fun createDisplayMetrics() = DisplayMetrics().apply {
        activity?.windowManager?.defaultDisplay?.getMetrics(this)
    }

    private fun openBifSafe(bif: Bif?) {
        bif ?: return
        if (!bif.isOpen()) bif.open()
    }

    /**
     * A failure is logged and null is returned. Playback goes on with bifProvider left null.
     */
    private fun createBifProvider(context: Context): BifProvider? {
        return try {
            BifProvider(context)
        } catch (e: Exception) {
            Timber.e("=====================================================================")
            Timber.e("createBifProvider: Failed to create BifProvider: $e")
            Timber.e("createBifProvider: BIFs will not be available for this playback session.")
            Timber.e("=====================================================================")
            Timber.e(e, "Error creating BifProvider")
            null
        }
    }

    /**
     * ViewModelProvider.get returns an instance already in its store, so this factory runs only
     * when none exists. The factory rejects every class except PlaybackCoordinator.
     */
    private fun createPlaybackCoordinator(): PlaybackCoordinator {
        return viewModelProvider(object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                if (modelClass != PlaybackCoordinator::class.java) {
                    throw IllegalArgumentException(
                        "Unacceptable viewModel type: $modelClass"
                    )
                }
                // The !! throws if the controller has no application context, so this must run
                // while attached, as it does from onViewCreated.
                val application = applicationContext!! as Application
                return PlaybackCoordinator(
                    application,
                    viewModel,
                    castCoordinator
                ) as T
            }
        }).get(PlaybackCoordinator::class.java)
    }

    companion object {
        /**
         * Signed offsets added to player.positionMs by the skip buttons.
         */
        private const val QUICK_SKIP_BACKWARDS_OFFSET_MS = -10_000
        private const val QUICK_SKIP_FORWARDS_OFFSET_MS = 10_000
    }
}
