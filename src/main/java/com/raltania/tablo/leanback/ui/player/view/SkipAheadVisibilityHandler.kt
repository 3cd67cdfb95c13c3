package com.raltania.tablo.leanback.ui.player.view

import android.view.View

import com.raltania.tablo.ui.animateVisibility

/**
 * Handles visibility changes for the skip-ahead button during playback.
 *
 * The skip-ahead button should only be visible when:
 * - The skip-ahead is in a visible state
 * - The commercial skip feature is enabled
 * - No skip transition is currently in progress
 */
private class SkipAheadVisibilityHandler(
    private val controller: PlayerController
) : (Boolean) -> Unit {
    /**
     * The text is reset on every call because the position handler can replace it with the
     * skip-to-live label.
     */
    override fun invoke(visible: Boolean) {
        controller.skipAheadButton.setText("Skip Ahead")
        // Hidden whenever a skip is already running or the feature is off, even if the controller
        // reports visible.
        controller.skipAheadButton.animateVisibility(
            if (visible &&
                controller.commercialSkipFeatureEnabled &&
                !controller.cutTransitionController.skipInProgress
            ) View.VISIBLE else View.GONE
        )
    }
}
