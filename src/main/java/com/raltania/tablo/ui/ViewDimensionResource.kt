/*
 * Read-only property delegate that resolves a dimension resource through the owning view's
 * resources on every read, so no value is cached; using it on an owner that is not a view throws.
 */
package com.raltania.tablo.ui

import android.view.View
import androidx.annotation.DimenRes
import kotlin.reflect.KProperty

/**
 * Provides a dimension value for a dimension resource.
 */
class ViewDimensionResource(@DimenRes val id: Int) {
    operator fun getValue(thisRef: Any, property: KProperty<*>): Float {
        return when (thisRef) {
            is View -> {
                thisRef.resources.getDimension(id)
            }
            else -> throw IllegalArgumentException("Using ViewDimensionResource from non-View class $thisRef")
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Float) {
        throw UnsupportedOperationException("ViewDimensionResource does not support setting.")
    }
}
