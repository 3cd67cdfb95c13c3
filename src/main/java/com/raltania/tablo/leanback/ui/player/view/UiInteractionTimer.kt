package com.raltania.tablo.leanback.ui.player.view

import com.raltania.player.Player

import io.reactivex.rxjava3.core.Observable

import java.util.concurrent.TimeUnit

/**
 * Timer for UI interaction.
 *
 * While the player is started, this emits a single event after a 4-second delay;
 * in any other state it emits nothing.
 */
private object UiInteractionTimer : (Long?, Player.State) -> Observable<out Long> {
    /**
     * Delay in milliseconds before the UI is hidden.
     */
    private const val UI_HIDE_DELAY = 4000L

    /**
     * The count argument is ignored; only the player state decides whether the timer runs.
     */
    override fun invoke(
        count: Long?,
        state: Player.State
    ): Observable<out Long> = when (state) {
        is Player.State.Started ->
            Observable.timer(UI_HIDE_DELAY, TimeUnit.MILLISECONDS)
                .take(1)
        else -> Observable.empty()
    }
}
