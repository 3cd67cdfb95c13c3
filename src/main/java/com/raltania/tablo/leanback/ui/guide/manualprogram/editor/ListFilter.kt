package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import io.reactivex.rxjava3.functions.Predicate

/**
 * [ListFilter] implements a simple filter that only accepts [List]s, excluding all other types.
 */
internal class ListFilter<T> : Predicate<Any> {
  override fun test(t: Any): Boolean {
    // The element type is not checked; any List passes.
    return t is List<*>
  }
}
