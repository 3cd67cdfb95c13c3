package com.raltania.tablo.leanback.ui.player.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import com.google.common.base.Optional
import com.raltania.common.utils.MathUtil
import com.raltania.player.Player
import com.raltania.player.alticast.AlticastPlayer
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.leanback.R
import com.raltania.tablo.leanback.ui.player.trickplay.TrickPlayAdapter
import com.raltania.tablo.leanback.ui.player.trickplay.TrickPlayView
import com.raltania.tablo.leanback.ui.player.view.channelchanger.ChannelChanger
import com.raltania.tablo.leanback.ui.player.view.content.ContentInfoView
import com.raltania.tablo.leanback.ui.widgets.ChildFocusHelper
import com.raltania.tablo.model.kotlin.extensions.alias
import com.raltania.tablo.model.kotlin.extensions.fmod
import com.raltania.tablo.model.kotlin.extensions.rx.compositeDisposable
import com.raltania.tablo.model.kotlin.extensions.rx.switchCombineLatest
import com.raltania.tablo.model.objects.paths.ObjectKind
import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.model.variants.TabloVariant
import com.raltania.tablo.ui.animateVisibility
import com.raltania.tablo.ui.extensions.isKeyDown
import com.raltania.tablo.ui.extensions.isParentOf
import com.raltania.tablo.ui.findView
import com.raltania.tablo.ui.keys.hdmi.HDMIKeyCodes
import com.raltania.tablo.ui.player.CutTransitionController
import com.raltania.tablo.ui.player.bif.Bif
import com.raltania.tablo.ui.util.DialogUtil
import com.raltania.tablo.viewmodel.common.player.PlayerVM
import com.raltania.tablo.viewmodel.common.player.ViewData

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.max

import timber.log.Timber

class PlayerController : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    companion object {
        private const val CONTROLLER_VISIBILITY_TIMEOUT = 4_000L

        private val LAYOUT_RESOURCE_ID = R.layout.leanback_view_player_controller

        /**
         * Keycodes treated like BACK: they don't show the controller and are passed on to super.
         */
        private val AUXILIARY_KEYCODES_BACK = listOf(KeyEvent.KEYCODE_BUTTON_B)

        internal val IGNORED_KEYCODES = listOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN)

        private val KEYCODE_PREVIOUS_CHANNEL = HDMIKeyCodes.KEYCODE_PREVIOUS_CHANNEL
        private val KEYCODE_NEXT_CHANNEL = HDMIKeyCodes.KEYCODE_NEXT_CHANNEL
        private val KEYCODE_RECALL_CHANNEL = HDMIKeyCodes.KEYCODE_RECALL_CHANNEL

        private val CHANGE_CHANNEL_KEYCODES = listOf(KEYCODE_PREVIOUS_CHANNEL, KEYCODE_NEXT_CHANNEL)
    }

    internal var userInputListener: UserInputListener? = null
    var onExitPlayerListener: (() -> Unit)? = null

    private val playerControllerLayout by findView<ConstraintLayout>(R.id.playerControllerLayout)

    private val contentInfo by findView<ContentInfoView>(R.id.contentInfoView)
    internal val skipAheadButton by findView<Button>(R.id.skipAheadButton)
    internal val playbackControls by findView<PlaybackControls>(R.id.playbackControls)
    internal val trickPlayView by findView<TrickPlayView>(R.id.trickPlayView)
    internal val trickPlayAdapter = TrickPlayAdapter()

    internal val channelChanger by findView<ChannelChanger>(R.id.channelChanger)

    private val settingsLabel by findView<TextView>(R.id.settingsLabel)
    val configurationContainer by findView<ConfigurationView>(R.id.configurationContainer)

    var isChannelPlayback = false
        set(value) {
            field = value
            playbackControls.isChannelPlayback = value
        }

    val isCutSkipInProgress: Boolean
        get() = cutTransitionController.skipInProgress

    internal val cutTransitionController = CutTransitionController()

    var cutTransitionListener: CutTransitionController.Listener? = null

    var autoSkipCommercialsEnabled by alias(cutTransitionController::enabled) { _, _ ->
        updateCommercialSkipSwitchVisible(viewData)
    }

    private val lastUiInteractionTime = BehaviorSubject.createDefault(0L)

    private val focusHelper = ChildFocusHelper(this) {
        listOfNotNull(channelChanger, if (skipAheadButton.isVisible) skipAheadButton else null, playbackControls, configurationContainer)
    }.apply {
        // Our use case here is vertical, so change its orientation and allow same orientation navigation.
        orientation = ChildFocusHelper.Orientation.VERTICAL
        setAllowSameOrientationExitNavigation(true)
    }

    /**
     * This helps keep state in sync with what actually takes focus. Our interest in focus has to do with which we transition to this way we choose the correct layout.
     */
    private val focusChangeListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
        if (newFocus == null) {
            transitionToState(ControlState.Player)
        } else if (configurationContainer.isParentOf(newFocus)) {
            transitionToState(ControlState.Configuration)
        } else if (channelChanger.hasFocus()) {
            transitionToState(ControlState.ChannelChanger)
        } else {
            transitionToState(ControlState.Player)
        }
    }

    private sealed class ControlState {
        object Player : ControlState()
        object ChannelChanger : ControlState()
        object Configuration : ControlState()
    }

    private var controlState: ControlState = ControlState.Player

    private var controllerVisible = false

    init {
        View.inflate(context, LAYOUT_RESOURCE_ID, this)

        trickPlayView.adapter = trickPlayAdapter
        skipAheadButton.setOnClickListener { userInputListener?.skipAhead() }
        cutTransitionController.debugStatsListener = DebugStatsHandler(this)
        updateCommercialSkipSwitchVisible(null)
        // The controller starts out counted as visible, so the first show call does not fade it in
        // again.
        controllerVisible = true
    }

    private fun getDefaultConstraints(): ConstraintSet {
        return ConstraintSet().also {
            it.clone(context, LAYOUT_RESOURCE_ID)
            // The button's live visibility is copied into the set, since cloning from the layout
            // resource would reset it.
            it.setVisibility(R.id.skipAheadButton, skipAheadButton.visibility)
        }
    }

    private fun getChannelChangerConstraints(): ConstraintSet {
        return ConstraintSet().also { it.clone(context, R.layout.leanback_view_player_controller_state_channel_changer) }
    }

    private fun getSettingsVisibleConstraints(): ConstraintSet {
        return ConstraintSet().also {
            it.clone(context, R.layout.leanback_view_player_controller_state_settings)
            it.setVisibility(R.id.skipAheadButton, skipAheadButton.visibility)
        }
    }

    fun dismissChannelChanger() {
        if (controlState is ControlState.ChannelChanger) {
            transitionToState(ControlState.Player)
        }
    }

    data class DebugStats(val positionMs: Long, val durationMs: Long, val isLive: Boolean, val cutStats: CutTransitionController.DebugStats? = null)

    var debugStatsListener: ((DebugStats) -> Unit)? = null
    internal fun emitDebugStats(positionMs: Long, durationMs: Long, cutStats: CutTransitionController.DebugStats? = null) {
        debugStatsListener?.invoke(DebugStats(positionMs, durationMs, isChannelPlayback, cutStats))
    }

    var commercialCutInfo by alias(playbackControls::cutInfo) { _, info ->
        cutTransitionController.cutInfo = info
    }

    var viewData by alias(contentInfo::viewData) { _, data ->
        updateCommercialSkipSwitchVisible(data)
        if (data is ViewData.Channel) {
            // A channel without timeline data clears the changer rows rather than keeping stale
            // ones.
            channelChanger.items = createChannelChangerInfo(data).orEmpty()
        }
    }

    internal fun createChannelChangerInfo(channel: ViewData.Channel): List<ChannelChanger.ChannelRowInfo>? {
        return channel.timelineViewData?.channels?.map { channelData ->
            val airingData = channel.timelineViewData?.timelines?.get(channelData)
                ?.filter { it.isAiring }
                ?.filter { it.airingData.isPresent }
            val now = Date()
            // An airing counts as current when now falls within its start and end, both ends
            // inclusive, so a boundary instant can match the ending and the starting airing; the
            // first one in list order wins.
            val currentAiring = airingData?.firstOrNull { it.start <= now && it.end >= now }
            // The next airing is looked up only when there is a current one, and it must start at
            // or after now and no more than five minutes after the current airing ends; e.g.
            // current ends 20:00 and next starts 20:04 qualifies, 20:06 does not.
            val nextAiring = currentAiring?.let { current ->
                airingData
                    ?.firstOrNull { it.start >= now && it.start.time - current.end.time <= TimeUnit.MINUTES.toMillis(5) }
            }
            // A channel with no tuned-channel list is treated as not tuned.
            val isTuned = channel.timelineViewData?.tunedChannels?.contains(channelData.channelID) ?: false
            ChannelChanger.ChannelRowInfo(channelData, isTuned, currentAiring?.airingData?.orNull(), nextAiring?.airingData?.orNull())
        }
    }

    internal data class PreviousMediaInfo(val name: String, val path: ObjectPath)

    internal var previousMediaInfo: PreviousMediaInfo? = null

    var onChannelChangerClickedListener by alias(channelChanger::onChannelClickedListener)

    private var backDialogDisposable: Disposable? = null
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {

        // Handle the BACK key here; other keys fall through to super.dispatchKeyEvent.
        if (event.isKeyDown(KeyEvent.KEYCODE_BACK)) {
            // BACK first closes the channel changer, then moves focus back to the playback
            // controls, then hides the controller; only when none of these apply does it reach the
            // go-back or exit logic.
            if (controlState == ControlState.ChannelChanger) {
                transitionToState(ControlState.Player)
                return true
            }
            if (controllerVisible && !playbackControls.hasFocus()) {
                playbackControls.requestFocus()
                return true
            }
            // While a seek is in progress the controller stays visible and BACK falls through.
            if (controllerVisible && !playbackControls.isSeekInProgress) {
                hideController()
                return true
            }
            val prevMediaInfo = previousMediaInfo
            if (isChannelPlayback && !TabloVariant.currentVariant().isHDMIProduct && prevMediaInfo != null) {
                // While the dialog is open, a second BACK is not consumed here and goes to super.
                if (backDialogDisposable == null) {
                    // If the previous channel exists and is in this guide, trigger a dialog
                    // asking if the user wants to go back.
                    val prevPath = prevMediaInfo.path
                    (viewData as? ViewData.Channel)?.timelineViewData?.channels?.firstOrNull { it.path == prevPath }?.let {
                        // The dismiss callback clears the disposable so a later BACK can open the
                        // dialog again.
                        backDialogDisposable = DialogUtil.requestConfirmation(context, "Go Back", "", "Channel ${prevMediaInfo.name}", "Exit Player", 0) {
                            backDialogDisposable?.dispose()
                            backDialogDisposable = null
                        }.observeOn(AndroidSchedulers.mainThread())
                            .safeSubscribe {
                                // Go back to our previous channel
                                if (it) {
                                    onChannelChangerClickedListener?.invoke(prevPath)
                                } else {
                                    // Exit player
                                    onExitPlayerListener?.invoke()
                                }

                                backDialogDisposable?.dispose()
                                backDialogDisposable = null
                            }
                    } ?: kotlin.run {
                        // Previous channel does not exist or is not in this channel list. Just exit the player
                        onExitPlayerListener?.invoke()
                    }
                    // Either we exited the player, or opened a dialog.
                    return true
                }
            }
        } else if (event.keyCode !in listOf(KeyEvent.KEYCODE_BACK) + AUXILIARY_KEYCODES_BACK + IGNORED_KEYCODES) {
            Timber.d("handling key press")
            // UI is hidden, show on user interaction
            val wasHidden = !controllerVisible
            showController()

            // We still use the down button to show the controller, but we don't change channels on it.
            // If the controller was hidden, don't propagate the 'down' key event.
            if (wasHidden && event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return true
            }

            // handle intercepting the external hardware channel changing functionality
            if (handleChannelChangeKey(event)) {
                return true
            }
        }

        return super.dispatchKeyEvent(event)
    }

    private fun handleChannelChangeKey(event: KeyEvent): Boolean {
        val viewData = viewData
        val media = viewData?.media
        return if (media is PlayerVM.PlayableMedia.ApiObject) {
            // we're checking to make sure we're playing content to which the channel keys can reasonably affect "channels"
            val objectPath = media.objectPath
            if (objectPath.kind == ObjectKind.GUIDE_CHANNEL) {

                // we only want to handle changing channels on this key once per key event instead of the 2 it would
                // be by doing it on each down and up.
                if (CHANGE_CHANNEL_KEYCODES.contains(event.keyCode) && event.action == KeyEvent.ACTION_DOWN) {
                    val direction = if (event.keyCode == KEYCODE_NEXT_CHANNEL) +1 else -1
                    val currentIndex = channelChanger.items.indexOfFirst { it.channel.path == objectPath }
                    // Keys for a channel missing from the changer list are still consumed so
                    // nothing else reacts to them, but no channel change happens.
                    if (currentIndex < 0) {
                        return true /* This item is not in the current channel changer items. intercept the key event, but do nothing. */
                    }
                    // fmod wraps the index so that moving past either end cycles around; e.g. with
                    // 10 items, -1 from index 0 gives 9 and +1 from index 9 gives 0.
                    val nextIndex = (currentIndex + direction).fmod(channelChanger.items.size)
                    val nextObjectPath = channelChanger.items[nextIndex].channel.path
                    onChannelChangerClickedListener?.invoke(nextObjectPath)
                    return true
                } else if (event.keyCode == KEYCODE_RECALL_CHANNEL && event.action == KeyEvent.ACTION_DOWN) {
                    // Change to the previous channel.
                    val prevMediaInfo = previousMediaInfo ?: return false
                    val prevPath = prevMediaInfo.path
                    (viewData as? ViewData.Channel)?.timelineViewData?.channels?.firstOrNull { it.path == prevPath }?.let {
                        onChannelChangerClickedListener?.invoke(prevPath)
                        return true
                    }
                }
            }
            // Recall for a channel outside the current guide also falls through here and is not
            // consumed.
            false
        } else {
            false // nothing to handle
        }
    }

    private var channelChangerUpdateDisposable: Disposable? = null
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        focusHelper.onAttachedToWindow()
        viewTreeObserver.addOnGlobalFocusChangeListener(focusChangeListener)
        // The first tick at delay zero refreshes at once; after that, every 30 seconds the channel
        // rows are rebuilt so current and next airings follow the clock. LATEST drops ticks that
        // pile up behind a busy main thread.
        channelChangerUpdateDisposable = Observable.interval(0L, 30000L, TimeUnit.MILLISECONDS)
            .toFlowable(BackpressureStrategy.LATEST)
            .toObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { viewData = viewData } // setting viewData to itself triggers an update.
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        focusHelper.onDetachedFromWindow()
        viewTreeObserver.removeOnGlobalFocusChangeListener(focusChangeListener)
        // Both subscriptions are tied to the window so they do not outlive the view.
        channelChangerUpdateDisposable?.dispose()
        channelChangerUpdateDisposable = null
        backDialogDisposable?.dispose()
        backDialogDisposable = null
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return when (controlState) {
            ControlState.Player -> {
                // On SDK 27 and lower, gone controls are made visible with near-zero alpha so they
                // can take focus; the fade-in animation then brings alpha up.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 && playbackControls.isGone) {
                    // Workaround for older SDKs: make the gone controls visible before requesting focus on them.
                    playbackControls.visibility = View.VISIBLE
                    playbackControls.alpha = 0.1F
                }
                playbackControls.requestFocus(direction, previouslyFocusedRect)
            }
            ControlState.ChannelChanger -> channelChanger.requestFocus(direction, previouslyFocusedRect)
            ControlState.Configuration -> configurationContainer.requestFocus(direction, previouslyFocusedRect)
        }
    }

    override fun focusSearch(focused: View, direction: Int): View? {
        // Ask the focus helper first, then fall back to the default focus search.
        val controlsChange = focusHelper.focusSearch(focused, direction) ?: super.focusSearch(focused, direction)

        // Movement between controls is allowed as is; a target that is the changer itself, or no
        // target, goes through the channel checks below.
        if (controlsChange != null && controlsChange !is ChannelChanger) {
            // If we're moving between controls, allow that.
            return controlsChange
        }

        // Recordings never open the channel changer, and focus stays where it is.
        if (!isChannelPlayback) {
            // We don't support changing channels on recordings.
            return null
        }

        // If focus is moving into the channel changer, allow it.
        // If the controller is visible and in the player state, moving up opens the channel changer.
        if (controlsChange != null ||                                                                       /* allow moving between elements in the changer itself */
            controllerVisible && direction == FOCUS_UP && controlState is ControlState.Player               /* only trigger the changer if we are in the player state and are trying to move up */
        ) {
            // The state is switched before returning the changer so its layout is in place as it
            // takes focus.
            transitionToState(ControlState.ChannelChanger)
            return channelChanger
        }

        return null
    }

    fun bindPlayer(player: Player, bif: Optional<Bif>): Disposable = compositeDisposable {
        +bindUserInput(player, disposable)
        +bindPositionInformation(player)
        +bindUiInteractionTimer(player)
        +bindTrickPlay(bif)
        +bindCutTransitionController(player)
    }

    private fun bindPositionInformation(player: Player): Disposable = compositeDisposable {
        val positionHandler = PositionHandler(this@PlayerController, player)
        +player.subscribePositionMs()
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { positionMs ->
                val durationMs = player.durationMs
                playbackControls.setPosition(positionMs, durationMs)
                positionHandler(positionMs)
                emitDebugStats(positionMs, durationMs)
            }
    }

    private fun bindUserInput(player: Player, disposable: CompositeDisposable): Disposable {

        val userInput = object : Disposable {
            override fun dispose() {
                userInputListener = null
                playbackControls.inputListener = null
            }

            // Disposed state follows the composite that owns the bindings, so it reports disposed
            // once bindPlayer's result is disposed.
            override fun isDisposed(): Boolean = disposable.isDisposed
        }

        userInputListener = object : UserInputListener {
            override fun skipAhead() {
                if (isChannelPlayback) {
                    // For the Alticast player, seek to one second before the end.
                    val duration = if (player is AlticastPlayer) max(0L, player.durationMs - 1000) else player.durationMs
                    player.seek(duration)
                    skipAheadButton.animateVisibility(View.GONE)
                } else if (cutTransitionController.skipAheadAvailable) {
                    cutTransitionController.skipAhead()
                    skipAheadButton.isGone = true
                }
            }
        }

        playbackControls.inputListener = object : PlaybackControls.UserInputListener by PlayerUserInputListener(player, this@PlayerController) {
            override fun seek(positionMs: Long) {
                // A seek counts as user interaction, so it keeps the controller on screen and
                // restarts the hide timer.
                showController()
                player.seek(positionMs)
            }
        }
        return userInput
    }

    private fun bindUiInteractionTimer(player: Player): Disposable {
        // Each new interaction time or player state change restarts the four-second timer, so the
        // controller hides only after four quiet seconds.
        return switchCombineLatest(lastUiInteractionTime, player.subscribePlayerState()) { _, _ ->
                Observable.timer(CONTROLLER_VISIBILITY_TIMEOUT, TimeUnit.MILLISECONDS)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .safeSubscribe { hideController() }
    }

    private fun bindTrickPlay(optBif: Optional<Bif>): Disposable = compositeDisposable {
        trickPlayAdapter.setBif(optBif.orNull())
        onDispose { trickPlayAdapter.setBif(null) }
    }

    private fun bindCutTransitionController(player: Player): Disposable {
        return compositeDisposable {
            +cutTransitionController.bindPlayer(player)
            +cutTransitionController.observeSkipAheadAvailable.safeSubscribe { available ->
                skipAheadButton.animateVisibility(if (available) View.VISIBLE else View.GONE)
            }
            cutTransitionController.listener = CutTransitionListenerForwarder(this@PlayerController)

            onDispose { cutTransitionController.listener = null }
        }
    }

    private var controllerAnimator: ValueAnimator? = null
    private fun animateControllerVisibility(visible: Boolean) {
        // Check to see if this is already in the state requested.
        if (controllerVisible == visible) {
            return
        }

        // When showing, start nearly transparent and visible so the fade-in can run.
        if (visible) {
            // Starting at 0.01 rather than 0 keeps the view drawn from the first frame of the
            // fade-in.
            alpha = 0.01f
            visibility = View.VISIBLE
        }

        // Cancel any existing animation.
        controllerVisible = visible
        controllerAnimator?.cancel()

        // Kick off an animation to fade in/out the controller.
        controllerAnimator = ValueAnimator.ofFloat(0F, 1F).also { animator ->
            val oldAlpha = alpha
            val newAlpha = if (visible) 1F else 0F
            animator.addUpdateListener {
                alpha = MathUtil.lerp(oldAlpha, newAlpha, it.animatedFraction)
                // GONE is applied only when a fade-out runs to the end; a cancelled fade-out
                // leaves the view visible.
                if (it.animatedFraction >= 1f) {
                    controllerAnimator = null
                    if (!visible) {
                        visibility = View.GONE
                    }
                }
            }
            animator.start()
        }
    }

    fun showController(updateLastUserInteractionTime: Boolean = true) {
        if (updateLastUserInteractionTime) {
            lastUiInteractionTime.onNext(SystemClock.elapsedRealtime())
        }
        animateControllerVisibility(true)
    }

    /**
     * Fades the controller out and returns to the player state.
     */
    fun hideController() {
        animateControllerVisibility(false)
        // Hiding always returns to the player state so the next show starts from the default
        // layout.
        transitionToState(ControlState.Player)
    }

    private fun transitionToState(nextState: ControlState) {
        // Repeated requests for the current state are ignored, which keeps the focus listener from
        // re-running transitions.
        if (controlState == nextState) return
        controlState = nextState

        val constraints = layoutConstraintsForControlState(nextState)
        val controlsTransitions = TransitionSet().apply {
            addTransition(ChangeBounds())
            addTransition(Fade())
            // The skip-ahead button is left out of the layout transition because it runs its own
            // visibility animation.
            excludeChildren(skipAheadButton, true)
        }

        if (nextState is ControlState.ChannelChanger) {
            val objectPath = contentInfo.viewData?.media
            // The changer is scrolled to the playing channel before the layout change so the
            // transition opens on that row.
            if (objectPath is PlayerVM.PlayableMedia.ApiObject) channelChanger.scrollToChannel(objectPath.objectPath)
        }

        TransitionManager.beginDelayedTransition(playerControllerLayout, controlsTransitions)
        constraints.applyTo(playerControllerLayout)
    }

    private fun layoutConstraintsForControlState(controlState: ControlState): ConstraintSet {
        return when (controlState) {
            ControlState.Configuration -> getSettingsVisibleConstraints()
            ControlState.ChannelChanger -> getChannelChangerConstraints()
            ControlState.Player -> getDefaultConstraints()
        }
    }

    var commercialSkipFeatureEnabled = true
        set(value) {
            field = value
            cutTransitionController.enabled = value
            playbackControls.isCommercialSkipFeatureEnabled = value
            updateCommercialSkipSwitchVisible(viewData)
        }

    internal fun updateCommercialSkipSwitchVisible(data: ViewData?) {
        // The commercial skip toggle appears only for recordings and only while the feature is
        // enabled.
        val visible = data is ViewData.Recording && commercialSkipFeatureEnabled
        configurationContainer.getCommercialSkipToggle().isVisible = visible
    }

    interface UserInputListener {
        fun skipAhead()
    }
}
