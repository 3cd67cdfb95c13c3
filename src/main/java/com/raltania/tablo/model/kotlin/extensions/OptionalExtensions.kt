package com.raltania.tablo.model.kotlin.extensions

import com.google.common.base.Optional

/**
 * Returns the value if it's present, otherwise return the `default`.
 *
 * @return the value if it's present, otherwise `default`
 */
inline fun <T : Any> Optional<T>.orElse(default: T) = or(default)

/**
 * Transforms the contents of the Optional using the given transformer.
 * If the Optional is present, then `transformer(input.get())` is returned; otherwise `absent()` is
 * returned.
 */

inline fun <I : Any, O : Any> Optional<I>.map(crossinline transformer: (I) -> O): Optional<O> = transform { transformer(it!!) }
