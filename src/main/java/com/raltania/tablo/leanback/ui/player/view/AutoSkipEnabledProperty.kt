package com.raltania.tablo.leanback.ui.player.view

import com.raltania.tablo.ui.player.CutTransitionController

/**
 * Property wrapper for the auto-skip enabled state.
 *
 * This class provides a get/set interface to delegate the auto-skip enabled property
 * to the CutTransitionController.
 */
private class AutoSkipEnabledProperty(
    private val controller: CutTransitionController
) {
    /**
     * Reads straight through to the cut transition controller, so no state is kept here.
     */
    fun get(): Boolean {
        return controller.autoSkipEnabled
    }

    /**
     * Writes straight through; any reaction to the change happens in the cut transition
     * controller.
     */
    fun set(value: Boolean) {
        controller.autoSkipEnabled = value
    }
}
