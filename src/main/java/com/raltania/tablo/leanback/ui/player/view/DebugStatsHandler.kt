package com.raltania.tablo.leanback.ui.player.view

import com.raltania.tablo.ui.player.CutTransitionController

/**
 * Handles debug statistics from cut transitions and forwards them to the player controller.
 *
 * This class acts as a bridge between the CutTransitionController's debug stats stream
 * and emitting debug statistics on the PlayerController.
 */
internal class DebugStatsHandler(
    private val controller: PlayerController
) : (CutTransitionController.DebugStats) -> Unit {
    override fun invoke(cutStats: CutTransitionController.DebugStats) {
        // Position and buffered position are passed as zero, so the emitted stats carry only the
        // cut transition data.
        controller.emitDebugStats(0L, 0L, cutStats)
    }
}
