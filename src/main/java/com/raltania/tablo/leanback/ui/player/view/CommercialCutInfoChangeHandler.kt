/*
 * Callback taking the old and new cut info; it forwards only the new one to the controller's cut
 * transition controller.
 */
package com.raltania.tablo.leanback.ui.player.view

import com.raltania.tablo.model.objects.player.CutInfo
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

private class CommercialCutInfoChangeHandler(
    private val controller: PlayerController
) : Lambda<Unit>(2), Function2<CutInfo?, CutInfo?, Unit> {
    override fun invoke(p1: CutInfo?, p2: CutInfo?) {
        // A null new value is passed through as null.
        controller.cutTransitionController.cutInfo = p2
    }
}
