package com.raltania.tablo.viewmodel.kotlin.extensions

import com.raltania.tablo.viewmodel.common.exceptions.UserException
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions
import com.raltania.tablo.viewmodel.types.Loaded

import io.reactivex.rxjava3.core.Observable

// Quick wrapper so clients do not have to import the RxExtensions to use Observable.toLoaded if they are already
// using that from the Kotlin side.
fun <T : Any> Observable<T>.toLoaded(error: UserException): Observable<Loaded<T>> = compose(
    com.raltania.tablo.viewmodel.rxextensions.toLoaded(error)
)

/**
 * Defaults to the generic exception mapping; pass a custom transform to map errors differently
 * before they become Loaded values.
 */
fun <T : Any> Observable<T>.toLoaded(
    exceptionMapper: (Throwable) -> UserException = UserExceptions::fromException
): Observable<Loaded<T>> = compose(com.raltania.tablo.viewmodel.rxextensions.toLoaded { exceptionMapper(it) })

/**
 * Values matching isLoading map to the not-loaded form instead of a done value.
 */
@JvmName("toLoadedUnless")
fun <T : Any> Observable<T>.toLoaded(isLoading: (T) -> Boolean): Observable<Loaded<T>> =
    toLoaded().map { if (it.isDone && isLoading(it.value)) Loaded.loading() else it }
