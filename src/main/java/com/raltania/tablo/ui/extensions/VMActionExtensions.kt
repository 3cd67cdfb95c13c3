/*
 * Builds the standard runner for a VMAction0 that executes the action, applies optional stream
 * transformations, turns any error into completion and subscribes, returning the Disposable.
 */
package com.raltania.tablo.ui.extensions

import com.raltania.rx.observers.defaultSafeDisposableObserver
import com.raltania.tablo.viewmodel.action.VMAction0
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Function

@JvmOverloads
fun <T> defaultExecutor(
    transformations: ((Observable<T>) -> Observable<T>)? = null
): Function<VMAction0<T>, Disposable> {
    return Function {
        it.execute()
            .let {
                transformations?.invoke(it) ?: it
            }
            .onErrorComplete()
            .subscribeWith(defaultSafeDisposableObserver())
    }
}
