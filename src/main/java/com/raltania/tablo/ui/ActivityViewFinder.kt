/*
 * Property delegate that looks up a view in an activity by ID on first read, runs an optional
 * setup block on it once, and returns that same view on later reads; writing is refused.
 */
package com.raltania.tablo.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlin.reflect.KProperty

class ActivityViewFinder<T : View>(val id: Int, private val lazyInitBlock: ((T) -> Unit)? = null) {
    private var cachedView: T? = null

    operator fun getValue(thisRef: Any, property: KProperty<*>): T {
        if (thisRef is AppCompatActivity) {
            if (cachedView != null) {
                return cachedView!!
            }

            // The !! throws if the activity's layout has no view with this ID.
            val foundView: T = thisRef.findViewById(id)!!
            foundView.let(lazyInitBlock ?: {})

            cachedView = foundView

            return cachedView!!
        } else {
            throw IllegalArgumentException("Using ActivityViewFinder from non-View class $thisRef")
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        throw UnsupportedOperationException("ActivityViewFinder does not support setting.")
    }
}
