package com.raltania.tablo.ui

import android.view.View
import kotlin.reflect.KProperty

/**
 * Delegate used to get a lazy view, given the View Id. If the optional [lazyInitBlock] is passed,
 * that block will be run immediately after the view is found, before it is returned.
 */
class ViewFinder<T : View>(
    val id: Int,
    private val lazyInitBlock: ((T) -> Unit)? = null
) {
    /**
     * Holds the first lookup so later reads skip findViewById and the init block runs at most once
     * per delegate.
     */
    private var cachedView: T? = null

    operator fun getValue(thisRef: Any, property: KProperty<*>): T {
        when (thisRef) {
            is View -> {
                // A null lookup result is not cached, so a missing view is looked up again on
                // every read.
                return cachedView ?: run {
                    val view = thisRef.findViewById<T>(id) as T
                    lazyInitBlock?.invoke(view)
                    cachedView = view
                    view
                }
            }
            else -> throw IllegalArgumentException("Using ViewFinder from non-View class $thisRef")
        }
    }

    /**
     * Declared only so the delegate can back a var; any assignment throws.
     */
    operator fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        throw UnsupportedOperationException("ViewFinder does not support setting.")
    }

}
