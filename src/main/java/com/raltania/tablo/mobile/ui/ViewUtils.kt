/*
 * Small view helpers: typed layout inflation from a Context and a builder for delegates that find
 * views in a Controller's view.
 */
package com.raltania.tablo.mobile.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import com.bluelinelabs.conductor.Controller

/**
 * T is reified, so the cast is checked and a layout whose root is not a T throws
 * ClassCastException.
 */
inline fun <reified T : View> Context.inflate(layout: Int, parent: ViewGroup, attachToRoot: Boolean): T =
        LayoutInflater.from(this).inflate(layout, parent, attachToRoot) as T

/**
 * No lookup happens here; the view is found when the delegated property is first read.
 */
fun <T : View> Controller.findView(@IdRes id: Int,
                                   lazyInitBlock: ((T) -> Unit)? = null): ControllerViewFinder<T> =
        ControllerViewFinder(id, lazyInitBlock)
