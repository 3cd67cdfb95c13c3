package com.raltania.tablo.leanback.ui.player.view

import com.raltania.tablo.ui.player.bif.Bif

/**
 * Closes the Bif (trick play/Thumbnail) resource.
 *
 * This class is registered as a disposal handler to ensure the Bif resource
 * is properly closed when the binding is disposed.
 */
internal class BifCloser(private val bif: Bif) : () -> Unit {
    /**
     * Paired with the open() call in TrickPlayBinder.
     */
    override fun invoke() {
        bif.close()
    }
}
