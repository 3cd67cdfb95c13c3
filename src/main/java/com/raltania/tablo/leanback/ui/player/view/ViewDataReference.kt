/*
 * Mutable property reference that reads and writes viewData on a ContentInfoView receiver.
 */
package com.raltania.tablo.leanback.ui.player.view

import com.raltania.tablo.leanback.ui.player.view.content.ContentInfoView
import com.raltania.tablo.viewmodel.common.player.ViewData
import kotlin.jvm.internal.MutablePropertyReference0Impl

private class ViewDataReference(receiver: Any?)
    : MutablePropertyReference0Impl(
        receiver,
        ContentInfoView::class.java,
        "viewData",
        "getViewData()Lcom/raltania/tablo/viewmodel/common/player/ViewData;",
        0)
{
    /**
     * Casts the receiver on each get and set, so a receiver that isn't a ContentInfoView throws
     * ClassCastException.
     */
    override fun get(): Any? {
        return (receiver as ContentInfoView).viewData
    }

    override fun set(value: Any?) {
        (receiver as ContentInfoView).viewData = value as ViewData?
    }
}
