package com.raltania.tablo.leanback.ui.player.view

import com.raltania.player.Player
import com.raltania.rx.kotlin.extensions.safeSubscribe
import com.raltania.tablo.model.kotlin.extensions.rx.CompositeDisposableDsl

import io.reactivex.rxjava3.core.Observable

/**
 * Binds player state streams to UI updates.
 *
 * This class subscribes to player state, position, buffered position, and duration
 * streams and forwards them to the appropriate UI components (playback controls,
 * trick play view) via extracted handler classes.
 */
private class PositionInformationBinder(
    private val player: Player,
    private val controller: PlayerController
) : (CompositeDisposableDsl) -> Unit {
    /**
     * Only Started counts as playing; any other state, such as buffering, shows as paused.
     */
    override fun invoke(compositeDisposable: CompositeDisposableDsl) {
        val playingObservable: Observable<Boolean> = player.subscribePlayerState()
            .map { it is Player.State.Started }
        // Each subscription is added to the composite, so disposing it stops all four updates
        // together.
        with(compositeDisposable) {
            +playingObservable.safeSubscribe(onNextBlock = PlayingStateHandler(controller))
            +player.subscribePositionMs()
                .safeSubscribe(onNextBlock = PositionHandler(controller, player))
            +player.subscribeBufferedPositionMs()
                .safeSubscribe(onNextBlock = BufferedPositionHandler(controller))
            +player.subscribeDurationMs()
                .safeSubscribe(onNextBlock = DurationHandler(controller))
        }
    }
}
