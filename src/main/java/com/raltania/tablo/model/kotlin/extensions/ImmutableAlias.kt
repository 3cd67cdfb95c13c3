/*
 * Exposes another bound property as a read-only delegated property, calling the target's getter on
 * every read.
 */
package com.raltania.tablo.model.kotlin.extensions

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0

class ImmutableAlias<in R, out T>(val delegate: KProperty0<T>) : ReadOnlyProperty<R, T> {

    override fun getValue(thisRef: R, property: KProperty<*>): T {
        return delegate.get()
    }
}
