package com.raltania.tablo.leanback.ui.kotlin.extensions

import android.os.Parcelable
import androidx.fragment.app.Fragment
import kotlin.reflect.KProperty

/**
 * Read-only fragment property that reads the Parcelable stored under [key] in the fragment
 * arguments on first access, then keeps it.
 */
class LazyParcelableArgumentProvider<T : Parcelable>(private val key: String) {

    private var value: T? = null

    @Suppress("DEPRECATION")
    operator fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        // A missing bundle or key throws on every read. Once found, the value is cached, so later
        // changes to the arguments are not seen.
        return value ?: (thisRef.arguments?.getParcelable<T>(key)
            ?: throw IllegalArgumentException("Failed to get required argument: '$key'")).also { value = it }
    }
}
