package com.raltania.tablo.leanback.ui.player.view

import com.raltania.tablo.model.objects.player.CutInfo
import com.raltania.tablo.ui.player.CutTransitionController

/**
 * Listener that forwards cut transition events to the external cut transition listener.
 *
 * This class implements [CutTransitionController.Listener] and transparently forwards
 * all calls to the owner's exposed `cutTransitionListener` property, if set.
 * This provides an intermediary layer between the controller and external listeners.
 *
 * @param controller The PlayerController instance that owns the cutTransitionListener
 */
class CutTransitionListenerForwarder(
    private val controller: PlayerController
) : CutTransitionController.Listener {
    /**
     * With no listener set, the result is Unit and onTransitionStarted is never called.
     */
    override fun onStartTransition(
        cut: CutInfo.Cut,
        onTransitionStarted: () -> Unit
    ) = controller.cutTransitionListener?.onStartTransition(cut, onTransitionStarted) ?: Unit

    /**
     * With no listener set, onTransitionPerformed is never called, so the external listener is
     * responsible for driving each step.
     */
    override fun onPerformTransition(
        cut: CutInfo.Cut,
        onTransitionPerformed: () -> Unit
    ) = controller.cutTransitionListener?.onPerformTransition(cut, onTransitionPerformed) ?: Unit

    /**
     * Same forwarding rule as above: when the external listener is null, the finish callback is
     * dropped.
     */
    override fun onFinishTransition(
        cut: CutInfo.Cut,
        onTransitionFinished: () -> Unit
    ) = controller.cutTransitionListener?.onFinishTransition(cut, onTransitionFinished) ?: Unit
}
