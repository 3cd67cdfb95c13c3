package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import io.reactivex.rxjava3.functions.Predicate

/**
 * [ChannelItemFilter] implements a simple type check to exclusively accept [ChannelItem]s, ignoring
 * all other types.
 */
internal class ChannelItemFilter<T>: Predicate<Any> {
  override fun test(t: Any): Boolean {
    // Only the runtime class is checked; the type parameter plays no part.
    return t is ChannelItem
  }
}
