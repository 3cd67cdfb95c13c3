/*
 * RxJava map function that casts any element to R with no runtime check.
 */
package com.raltania.tablo.leanback.ui.guide.manualprogram.editor

import io.reactivex.rxjava3.functions.Function

class FrequencyDialogItemMapper<T, R> : Function<Any, R> {
    @Suppress("UNCHECKED_CAST")
    override fun apply(any: Any): R = any as R
}
