/*
 * Accepts a value only when it is a Playable player state.
 */
package com.raltania.tablo.viewmodel.common.player

import io.reactivex.rxjava3.functions.Predicate

class AutoResumePlayablePredicate<T> : Predicate<T> {
    override fun test(state: T): Boolean = state is PlayerVM.State.Playable
}
