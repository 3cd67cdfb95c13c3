package com.raltania.tablo.leanback.ui.player.view

/**
 * Clears the listener of the cut transition controller.
 */
private class ListenerClearer(
    private val controller: PlayerController
) : () -> Unit {
    /**
     * Detaches the forwarder so the controller stops delivering events after disposal.
     */
    override fun invoke() {
        controller.cutTransitionController.listener = null
    }
}
