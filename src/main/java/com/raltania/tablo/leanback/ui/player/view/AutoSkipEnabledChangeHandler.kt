package com.raltania.tablo.leanback.ui.player.view

/**
 * Handles changes to the auto-skip enabled state.
 *
 * When the auto-skip feature is toggled, this class updates the playback controls
 * to reflect the new state.
 */
private class AutoSkipEnabledChangeHandler(
    private val controller: PlayerController
) : (Boolean, Boolean) -> Unit {
    /**
     * Only the new value is used; the old value is ignored, so repeated identical values are
     * applied again.
     */
    override fun invoke(oldValue: Boolean, newValue: Boolean) {
        controller.playbackControls.autoSkipEnabled = newValue
    }
}
