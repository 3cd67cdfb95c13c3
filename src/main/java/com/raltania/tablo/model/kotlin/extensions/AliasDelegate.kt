/*
 * Builds alias delegates: a mutable bound property yields a read-write alias, and a read-only one
 * yields a read-only alias.
 */
package com.raltania.tablo.model.kotlin.extensions

import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty0

fun <R, T> alias(delegate: KMutableProperty0<T>, onSetValue: ((oldValue: T, newValue: T) -> Unit)? = null)
        = Alias<R, T>(delegate, onSetValue)

fun <R, T> alias(delegate: KProperty0<T>) = ImmutableAlias<R, T>(delegate)
