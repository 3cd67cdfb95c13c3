/*
 * Property delegate that finds a view by ID inside a fragment's current root view, runs an
 * optional setup block on each fresh lookup, and caches the result together with that root. When
 * the fragment recreates its view, the root changes, so the next read looks the view up again and
 * reruns the setup block.
 */
package com.raltania.tablo.ui

import android.view.View
import androidx.fragment.app.Fragment
import kotlin.reflect.KProperty

class FragmentViewFinder<T : View>(
    val id: Int,
    val lazyInitBlock: ((T) -> Unit)? = null
) {
    private var cachedView: T? = null
    private var cachedRoot: View? = null

    operator fun getValue(thisRef: Any, property: KProperty<*>): T {
        return when (thisRef) {
            is Fragment -> {
                val view = thisRef.view
                    ?: throw IllegalStateException("Cannot access view '${property.name}' before onCreateView or after onDestroyView.")

                // The cached view outlives onDestroyView, so it is only reused while the
                // fragment's root view is the one it was found in.
                if (cachedView != null && cachedRoot === view) {
                    return cachedView!!
                }

                // The !! throws if the root holds no view with this ID.
                val foundView: T = view.findViewById<T>(id)!!
                foundView.let(lazyInitBlock ?: {})

                cachedView = foundView
                cachedRoot = view

                cachedView!!
            }
            else -> throw IllegalArgumentException("Using FragmentViewFinder from non-fragment class $thisRef")
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        throw UnsupportedOperationException("FragmentViewFinder does not support setting.")
    }
}
