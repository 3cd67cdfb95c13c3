package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import io.reactivex.rxjava3.functions.Function

/**
 * [ListCast] implements a simple unchecked cast that returns its input as the expected [R] type.
 */
internal class ListCast<T, R> : Function<Any, R> {
  override fun apply(any: Any): R {
    // The cast is unchecked, so a wrong R only fails later where the value is used.
    @Suppress("UNCHECKED_CAST")
    return any as R
  }
}
