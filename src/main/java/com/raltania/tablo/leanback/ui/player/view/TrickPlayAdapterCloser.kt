package com.raltania.tablo.leanback.ui.player.view

/**
 * Closes the trick play adapter's BIF.
 *
 * This class is registered as a disposal handler to clean up resources when
 * the binding is disposed.
 */
internal class TrickPlayAdapterCloser(
    private val controller: PlayerController
) : () -> Unit {
    /**
     * Registered even when no BIF was supplied, so the adapter is always reset on disposal.
     */
    override fun invoke() {
        controller.trickPlayAdapter.closeBif()
    }
}
