package com.raltania.tablo.mobile.ui

import android.view.View
import com.bluelinelabs.conductor.Controller
import kotlin.reflect.KProperty

/**
 * View finder for a Conductor [Controller]
 */
class ControllerViewFinder<out T : View>(val id: Int,
                                         // Optional lazy init block to be run upon initialisation
                                         private val lazyInitBlock: ((T) -> Unit)? = null) {
    // Nullable because the Controller's view might not yet be ready
    private var cachedView: T? = null
    // Root view that [cachedView] was found in
    private var cachedRoot: View? = null

    /**
     * The view is found on the first read and cached, so the lazy init block runs only once per
     * Controller view.
     */
    operator fun getValue(thisRef: Any, property: KProperty<*>): T = when (thisRef) {
        is Controller -> {
            // Throws if read before the Controller has created its view or after it has been
            // destroyed.
            val view = thisRef.view ?: throw IllegalStateException(
                    "View is null for Controller: $thisRef")
            // The cache is tied to the Controller view it was found in, so a recreated view is
            // searched again.
            val cached = cachedView
            if (cached != null && cachedRoot === view) cached else view.findViewById<T>(id)!!.apply {
                lazyInitBlock?.invoke(this)
                cachedView = this
                cachedRoot = view
            }
        }
        else -> throw IllegalArgumentException(
                "Using ControllerViewFinder from non-View class $thisRef")
    }

    /**
     * Declared only so the property can be delegated; any write throws.
     */
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: @UnsafeVariance T) {
        throw UnsupportedOperationException("ControllerViewFinder does not support setting.")
    }
}
