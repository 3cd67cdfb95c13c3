/*
 * Inflates a view binding with this ViewGroup as its parent.
 */
package com.raltania.tablo.ui.extensions

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

fun <Binding : ViewBinding> ViewGroup.inflateBinding(
    inflater: (LayoutInflater, ViewGroup, Boolean) -> Binding
): Binding {
    val context = context
    val inflaterInstance = LayoutInflater.from(context)
    // Passing true attaches the layout during inflation, so callers must not add the root again.
    return inflater(inflaterInstance, this, true)
}
