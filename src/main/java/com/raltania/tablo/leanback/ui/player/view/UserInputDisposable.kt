package com.raltania.tablo.leanback.ui.player.view

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Disposable for user input listeners.
 *
 * This class wraps the user input composite disposable and clears both
 * the playback controls input listener and the user input listener when disposed.
 */
public class UserInputDisposable(
    private val disposable: CompositeDisposable,
    private val controller: PlayerController
) : Disposable {
    /**
     * Reports the wrapped composite's state, which dispose() below disposes.
     */
    override fun isDisposed(): Boolean = disposable.isDisposed

    /**
     * Clears both listeners so input stops reaching the player.
     */
    override fun dispose() {
        controller.playbackControls.inputListener = null

        controller.userInputListener = null

        disposable.dispose()
    }
}
