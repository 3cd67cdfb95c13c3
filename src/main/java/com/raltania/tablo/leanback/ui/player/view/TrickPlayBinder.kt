package com.raltania.tablo.leanback.ui.player.view

import com.google.common.base.Optional
import com.raltania.tablo.model.kotlin.extensions.rx.CompositeDisposableDsl
import com.raltania.tablo.ui.player.bif.Bif

/**
 * Binds the Bif (trick play/Thumbnail) resource to the player's trick play adapter.
 *
 * This class opens the Bif when present and registers disposal handlers to clean up
 * resources when the binding is disposed.
 */
private class TrickPlayBinder(
    private val optBif: Optional<Bif>,
    private val controller: PlayerController
) : (CompositeDisposableDsl) -> Unit {
    override fun invoke(compositeDisposable: CompositeDisposableDsl) {
        val bif = optBif.orNull()
        if (bif != null) {
            // Opened before registering the closer, so the closer is registered only for a BIF
            // that was opened.
            bif.open()
            compositeDisposable.onDispose(BifCloser(bif))
            controller.trickPlayAdapter.setBif(bif)
        }

        // Runs on disposal whether or not a BIF was present.
        compositeDisposable.onDispose(TrickPlayAdapterCloser(controller))
    }
}
