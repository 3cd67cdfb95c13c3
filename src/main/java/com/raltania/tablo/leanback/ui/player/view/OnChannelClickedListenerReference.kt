/*
 * Mutable property reference that gets and sets the channel click listener on a ChannelChanger
 * receiver, casting the receiver on each access.
 */
package com.raltania.tablo.leanback.ui.player.view

import com.raltania.tablo.model.objects.paths.ObjectPath
import com.raltania.tablo.leanback.ui.player.view.channelchanger.ChannelChanger
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.MutablePropertyReference0Impl

private class OnChannelClickedListenerReference(receiver: Any?)
    : MutablePropertyReference0Impl(
        receiver,
        ChannelChanger::class.java,
        "onChannelClickedListener",
        "getOnChannelClickedListener()Lkotlin/jvm/functions/Function1;",
        0)
{
    override fun get(): Any? {
        return (receiver as ChannelChanger).onChannelClickedListener
    }

    override fun set(value: Any?) {
        // Only the Function1 shape is checked at runtime, not its ObjectPath argument type, so a
        // wrongly typed function fails only when it is invoked.
        @Suppress("UNCHECKED_CAST")
        (receiver as ChannelChanger).onChannelClickedListener = value as ((ObjectPath) -> Unit)?
    }
}
