/*
 * Lets a delegated property read and write another bound mutable property, with an optional
 * callback on each write.
 */
package com.raltania.tablo.model.kotlin.extensions

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

class Alias<in R, T>(
        val delegate: KMutableProperty0<T>,
        val onSetValue: ((oldValue: T, newValue: T) -> Unit)? = null
) : ReadWriteProperty<R, T> {

    override fun getValue(thisRef: R, property: KProperty<*>): T {
        return delegate.get()
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        // Captured before the write, so the callback gets the previous value after the target
        // already holds the new one.
        val oldValue = getValue(thisRef, property)
        delegate.set(value)
        onSetValue?.invoke(oldValue, value)
    }
}
