package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import io.reactivex.rxjava3.functions.Function

/**
 * [ChannelItemCast] implements a simple unchecked cast that returns its input as the expected [R]
 * type.
 */
internal class ChannelItemCast<T, R> : Function<Any, R> {
  override fun apply(any: Any): R {
    // No check is made here; a value of the wrong type fails later where R is used.
    @Suppress("UNCHECKED_CAST")
    return any as R
  }
}
