package com.raltania.tablo.leanback.ui.kotlin.extensions

import android.os.Parcelable
import androidx.fragment.app.Fragment

/**
 * Only an exact runtime class match counts; a subclass of T is not found.
 */
inline fun <reified T : Fragment> Fragment.findParentFragmentWithType(): T? {
    return findParentFragmentWithType(this, T::class.java)
}

/**
 * Walks upward starting with the fragment itself and returns null after passing the topmost
 * fragment.
 */
fun <T : Fragment> findParentFragmentWithType(fragment: Fragment, clazz: Class<T>): T? {
    if (fragment.javaClass == clazz) return fragment as T
    return fragment.parentFragment?.let { findParentFragmentWithType(it, clazz) }
}

/**
 * Creates a lazy fragment argument provider for the given arguments key.
 * ex:
 * ```
 * private val argument : * by lazyArgument(argument key)
 * ```
 */
fun <T : Parcelable> lazyArgument(key: String): LazyParcelableArgumentProvider<T> {
    // The value is read from the fragment arguments on first access.
    return LazyParcelableArgumentProvider(key)
}
