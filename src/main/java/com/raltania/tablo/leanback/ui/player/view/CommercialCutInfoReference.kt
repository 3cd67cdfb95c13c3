/*
 * Mutable property reference that reads and writes commercialCutInfo on a PlaybackControls
 * receiver.
 */
package com.raltania.tablo.leanback.ui.player.view

import com.raltania.tablo.model.objects.player.CutInfo
import kotlin.jvm.internal.MutablePropertyReference0Impl

private class CommercialCutInfoReference(receiver: Any?)
    : MutablePropertyReference0Impl(
        receiver,
        PlaybackControls::class.java,
        "commercialCutInfo",
        "getCommercialCutInfo()Lcom/raltania/tablo/model/objects/player/CutInfo;",
        0)
{
    /**
     * The receiver is cast on every call, so a receiver of another type throws ClassCastException
     * here.
     */
    override fun get(): Any? {
        return (receiver as PlaybackControls).commercialCutInfo
    }

    override fun set(value: Any?) {
        (receiver as PlaybackControls).commercialCutInfo = value as CutInfo?
    }
}
