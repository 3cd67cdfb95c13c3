/*
 * Casts each value to a Playable state, then unchecked to the result type; non-Playable input
 * throws.
 */
package com.raltania.tablo.viewmodel.common.player

import io.reactivex.rxjava3.functions.Function

class AutoResumePlayableMapper<T, R> : Function<T, R> {
    @Suppress("UNCHECKED_CAST")
    override fun apply(state: T): R = state as PlayerVM.State.Playable as R
}
